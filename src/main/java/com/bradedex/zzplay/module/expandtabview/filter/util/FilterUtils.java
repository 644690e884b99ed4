/*
 * Counts a null list and a list of size zero alike as empty.
 */
package com.bradedex.zzplay.module.expandtabview.filter.util;

import java.util.List;

public class FilterUtils {
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
