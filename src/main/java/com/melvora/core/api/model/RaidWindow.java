/*
 * A weekly time window given as a day of the week plus start and end minutes of a 1,440-minute
 * day; contains maps a game day-time tick count onto that week and tests membership, allowing the
 * window to run past midnight.
 */
package com.melvora.core.api.model;

public record RaidWindow(int dayOfWeek, int startMinute, int endMinute) {
    public RaidWindow {
        // Days run 0 to 6 and minutes 0 to 1,439; a window with equal start and end is rejected.
        if (dayOfWeek < 0 || dayOfWeek > 6 || startMinute < 0 || startMinute >= 1_440
                || endMinute < 0 || endMinute >= 1_440 || startMinute == endMinute) {
            throw new IllegalArgumentException("Invalid raid window");
        }
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public boolean contains(long dayTime) {
        long absoluteDay = Math.floorDiv(dayTime, 24_000L);
        int day = (int) Math.floorMod(absoluteDay, 7L);
        // Each 24,000-tick day is scaled to 1,440 minutes: dayTime 30,000 gives absolute day 1,
        // week day 1, and 6,000 ticks into the day, which is minute 360; floorDiv and floorMod
        // keep negative times in range.
        int minute = (int) (Math.floorMod(dayTime, 24_000L) * 1_440L / 24_000L);
        if (startMinute < endMinute) {
            return day == dayOfWeek && minute >= startMinute && minute < endMinute;
        }
        // Window wraps past midnight into the following day
        int nextDay = (dayOfWeek + 1) % 7;
        // For start 1,380 and end 60 on day 6, minute 1,400 of day 6 and minute 30 of day 0 both
        // match, while minute 60 of day 0 does not.
        return (day == dayOfWeek && minute >= startMinute) || (day == nextDay && minute < endMinute);
    }
}
