/*
 * Holds one course section's listing in public fields set by the constructor, and derives two
 * flags from them: full once enrollment reaches capacity, and open when the status is "open".
 */
package com.bradedex.play.module;

/** Course Section. */
public class CourseSection {

    public String classKey;
    public String subjectName;
    public String price;
    public int enrolled;
    public int capacity;
    public String status;
    public String openTime;

    /** Constructor */
    public CourseSection(String class_key, String sub_name, String price, int num, int limit,
                         String stat, String open_time) {
        classKey = class_key;
        subjectName = sub_name;
        this.price = price;
        enrolled = num;
        capacity = limit;
        status = stat;
        openTime = open_time;
    }

    public boolean isFull() {
        // Uses >= so a section counts as full at capacity and also past it, e.g. 31 enrolled of
        // 30.
        return enrolled >= capacity;
    }

    public boolean isOpen() {
        // Exact, case-sensitive match; status must be non-null here.
        return status.equals("open");
    }

}
