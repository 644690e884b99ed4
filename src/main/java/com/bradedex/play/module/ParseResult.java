/*
 * Mutable result holder; fields start at -1, empty strings, null JSON and valid true until
 * assigned.
 */
package com.bradedex.play.module;

import org.json.JSONObject;

public class ParseResult {
    
    public int code = -1;
    public String text = "";
    public String extra = "";
    public String detail = "";
    public JSONObject json = null;
    public int type = -1;
    public int state = -1;
    public int level = -1;
    public boolean valid = true;
}
