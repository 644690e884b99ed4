package com.bradedex.zzplay.module.expandtabview.filter.model;

import java.util.List;

/**
 * One row of the left filter list and the options it offers in the right list.
 */
public class FilterItem {
    public String name;
    public List<String> options;
}
