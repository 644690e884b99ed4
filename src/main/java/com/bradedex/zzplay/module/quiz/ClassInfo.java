/*
 * Plain data holder that pairs a class name with its list of stage numbers, exposed both as public
 * fields and through getters and setters.
 */
package com.bradedex.zzplay.module.quiz;

import java.util.List;

public class ClassInfo {
    public String className;
    public List<Integer> stages;
    public String getClassName() {
        return className;
    }

    public List<Integer> getStages() {
        return stages;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setStages(List<Integer> stages) {
        this.stages = stages;
    }
}
