/*
 * Mutable record for one scene; lessonIds stays null until assigned.
 */
package com.bradedex.play.module;

import java.util.ArrayList;

/** Scene entry. */
public class SceneEntry {

    public String word = "Untitled";
    public boolean marked = false;
    public int metalLevel = 0;
    public int difficulty = 0;

    public ArrayList<Integer> lessonIds;

}
