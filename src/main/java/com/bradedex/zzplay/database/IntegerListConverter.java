/*
 * A greenDAO converter that stores an ArrayList<Integer> as comma-separated text. For example, [3,
 * 7, 12] is stored as "3,7,12" and read back unchanged. An empty list is stored as an empty string
 * and read back as an empty list. A piece that is not numeric throws NumberFormatException when
 * read.
 */
package com.bradedex.zzplay.database;

import java.util.ArrayList;

import org.greenrobot.greendao.converter.PropertyConverter;

public class IntegerListConverter implements PropertyConverter<ArrayList<Integer>, String> {
    @Override
    public String convertToDatabaseValue(ArrayList<Integer> entityProperty) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entityProperty.size(); i++) {
            sb.append(entityProperty.get(i));
            // Leaving the loop at the last element puts commas only between values, so there is no
            // trailing comma to split off.
            if (i == entityProperty.size() - 1) {
                break;
            }
            sb.append(",");
        }
        return sb.toString();
    }

    @Override
    public ArrayList<Integer> convertToEntityProperty(String databaseValue) {
        // This check is needed because splitting an empty string gives one empty piece, and
        // Integer.valueOf would reject that piece.
        if (databaseValue == null || databaseValue.length() == 0) {
            return new ArrayList<>();
        }

        String[] strArr = databaseValue.split(",");
        ArrayList<Integer> list = new ArrayList<>();
        for (String str : strArr) {
            list.add(Integer.valueOf(str));
        }
        return list;
    }
}
