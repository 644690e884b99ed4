/*
 * Checks IntegerListConverter both ways. A list of ids is written as one comma-separated text
 * value and reads back equal. An empty list is written as an empty string.
 */
package com.bradedex.zzplay.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * How the database stores a list of ids in one text column.
 */
public class IntegerListConverterTest {

    private final IntegerListConverter converter = new IntegerListConverter();

    @Test
    public void aListSurvivesTheColumn() {
        ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(3, 14, 15));
        String column = converter.convertToDatabaseValue(ids);
        assertEquals("3,14,15", column);
        // Reading the text back must give an equal list, in the same order.
        assertEquals(ids, converter.convertToEntityProperty(column));
    }

    @Test
    public void anEmptyOrMissingColumnIsAnEmptyList() {
        assertEquals("", converter.convertToDatabaseValue(new ArrayList<Integer>()));
        assertTrue(converter.convertToEntityProperty("").isEmpty());
        // A null column must also read as an empty list, not as null.
        assertTrue(converter.convertToEntityProperty(null).isEmpty());
    }
}
