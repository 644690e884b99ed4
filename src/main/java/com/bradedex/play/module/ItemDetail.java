/*
 * Holds one item's name, note, duration, a string-to-integer resources map and a visible flag that
 * defaults to true.
 */
package com.bradedex.play.module;

import java.util.Map;

public class ItemDetail {
    public ItemDetail(String duration, String item_name, String item_note, Map<String, Integer> res) {
        this.duration = duration;
        this.itemName = item_name;
        this.itemNote = item_note;
        // The map is kept by reference, not copied.
        this.resources = res;
    }
    public ItemDetail() {
    }
    public Map<String, Integer> resources;
    public String duration;
    public String itemName;
    public String itemNote;
    public boolean visible = true;
}
