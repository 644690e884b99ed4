/*
 * Static reminder and alarm entry points whose bodies are empty, so each call returns without
 * effect; DEFAULT_REQUEST_CODE is 0.
 */
package com.bradedex.player.tool;

public class ReminderScheduler {

    public static final int DEFAULT_REQUEST_CODE = 0;

    public static void restoreAll() {
    }

    public static void cancelAll() {
    }

    public static void scheduleAlarm(int alarmHour, int alarmMinute) {
    }

    public static void cancelAlarm(String alias) {
    }

    public static void cancelByTag(String tag) {
    }

    public static void schedule(String tag) {
    }

    public static void rescheduleAll() {
    }
}
