/*
 * Holds one row of a script-check report: a type constant saying what the row is about, a tag
 * constant giving the check outcome, a message, and optionally the Role and SpeechItem it refers
 * to.
 */
package com.bradedex.zzplay.debug;

import com.bradedex.zzplay.model.Role;
import com.bradedex.zzplay.model.SpeechItem;

public class DebugLine {
    /**
     * TYPE_* values say which kind of item a row reports on.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_ROLE = 1;
    public static final int TYPE_DIALOG = 2;
    public static final int TYPE_PLAY = 3;

    /**
     * TAG_* values give the row's outcome.
     */
    public static final int TAG_NONE = 0;
    public static final int TAG_ERROR = 1;
    public static final int TAG_CHECK = 2;
    public static final int TAG_FAILED = 3;
    public static final int TAG_PASSED = 4;


    public int type;
    public int tag;
    public String message = "";
    public Role role;
    public SpeechItem lineElement;

    public DebugLine(int e, int t, String m) {
        type = e;
        tag = t;
        message = m;
    }

    public DebugLine(int e, int t, Role r, String m) {
        type = e;
        tag = t;
        message = m;
        role = r;
    }

    public DebugLine(int e, int t, Role r, SpeechItem le, String m) {
        type = e;
        tag = t;
        message = m;
        role = r;
        lineElement = le;
    }
}
