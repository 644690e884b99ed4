/*
 * Converts an ArrayList<Long> to and from comma-separated text in the same way as
 * IntegerListConverter. For example, [5, 9] becomes "5,9" and reads back as [5, 9]. Null or empty
 * text gives an empty list.
 */
package com.bradedex.zzplay.database;

import java.util.ArrayList;

import org.greenrobot.greendao.converter.PropertyConverter;

public class LongListConverter implements PropertyConverter<ArrayList<Long>, String> {
    @Override
    public String convertToDatabaseValue(ArrayList<Long> entityProperty) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entityProperty.size(); i++) {
            sb.append(entityProperty.get(i));
            // Stopping here at the last element means "5,9" is written without a trailing comma.
            if (i == entityProperty.size() - 1) {
                break;
            }
            sb.append(",");
        }
        return sb.toString();
    }

    @Override
    public ArrayList<Long> convertToEntityProperty(String databaseValue) {
        // Returns early because "".split(",") yields a single empty piece, and Long.valueOf would
        // throw on it.
        if (databaseValue == null || databaseValue.length() == 0) {
            return new ArrayList<>();
        }

        String[] strArr = databaseValue.split(",");
        ArrayList<Long> list = new ArrayList<>();
        for (String str : strArr) {
            list.add(Long.valueOf(str));
        }
        return list;
    }
}
