/*
 * Helpers that turn epoch millis and Instants into local date-time text, truncate to the hour or
 * day, and validate or compare query time ranges. Every parse and format goes through one
 * yyyy-MM-dd HH:mm:ss formatter, so inputs in any other layout fail. getDayHours builds a range's
 * bucket labels: hourly within one day and daily otherwise.
 */
package com.ai.bss.monitor.util;

import com.ai.abc.exception.BaseException;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.List;

public class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves all callers.
     */
    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String convertTimeToString(Long time) {
        return DATETIME_FORMATTER.format(getLocalDateTimeFromLong(time));
    }

    public static String convertInstantToString(Instant instant) {
        return DATETIME_FORMATTER.format(getLocalDateTimeFromLong(instant));
    }

    public static LocalDateTime getLocalDateTimeFromLong(Long time) {
        return getLocalDateTimeFromLong(Instant.ofEpochMilli(time));
    }

    /**
     * Converts in the JVM default zone, so the same instant gives different text on hosts with
     * different zone settings.
     */
    public static LocalDateTime getLocalDateTimeFromLong(Instant instant) {
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    public static String getHourFormatString(LocalDateTime localDateTime) {
        return getTruncatedString(localDateTime, ChronoUnit.HOURS);
    }

    public static String getDayFormatString(LocalDateTime localDateTime) {
        return getTruncatedString(localDateTime, ChronoUnit.DAYS);
    }

    public static String getTruncatedString(LocalDateTime localDateTime, TemporalUnit temporalUnit) {
        return getTruncatedDateTime(localDateTime, temporalUnit).format(DATETIME_FORMATTER);
    }

    public static LocalDateTime getHourDateTime(String datetimeStr) {
        return getTruncatedDateTime(datetimeStr, ChronoUnit.HOURS);

    }

    public static LocalDateTime getDayDateTime(String datetimeStr) {
        return getTruncatedDateTime(datetimeStr, ChronoUnit.DAYS);
    }

    public static LocalDateTime getTruncatedDateTime(String datetimeStr, TemporalUnit temporalUnit) {
        return getTruncatedDateTime(LocalDateTime.parse(datetimeStr, DATETIME_FORMATTER), temporalUnit);
    }

    public static LocalDateTime getHourDateTime(LocalDateTime localDateTime) {
        return getTruncatedDateTime(localDateTime, ChronoUnit.HOURS);

    }

    public static LocalDateTime getDayDateTime(LocalDateTime localDateTime) {
        return getTruncatedDateTime(localDateTime, ChronoUnit.DAYS);
    }

    /**
     * Truncation zeroes the smaller fields: 14:37:52 truncated to HOURS gives 14:00:00, and
     * truncated to DAYS gives 00:00:00 of the same date.
     */
    public static LocalDateTime getTruncatedDateTime(LocalDateTime localDateTime, TemporalUnit temporalUnit) {
        return localDateTime.truncatedTo(temporalUnit);
    }

    /**
     * Throws BaseException when either string is null or not in the shared format, or when start
     * is after end. Equal times pass.
     */
    public static void dateTimeCheck(String startTimeString, String endTimeString) {
        if (invalidDateTime(startTimeString) || invalidDateTime(endTimeString)) {
            throw new BaseException("开始或结束时间为空或不合法." + "开始时间: " + startTimeString + ", 结束时间: " + endTimeString);
        }
        if (compareDateTime(startTimeString, endTimeString) > 0) {
            throw new BaseException("开始时间不能晚于结束时间.");
        }
    }

    public static int compareDateTime(String startTimeString, String endTimeString) {
        LocalDateTime startTime = LocalDateTime.parse(startTimeString, DATETIME_FORMATTER);
        LocalDateTime endTime = LocalDateTime.parse(endTimeString, DATETIME_FORMATTER);

        return startTime.compareTo(endTime);
    }

    /**
     * Compares only the calendar date, so two times on the same day return 0 whatever their hours.
     */
    public static int compareDay(String startTimeString, String endTimeString) {
        LocalDateTime startTime = getDayDateTime(startTimeString);
        LocalDateTime endTime = getDayDateTime(endTimeString);

        return startTime.compareTo(endTime);
    }

    public static int compareHour(String startTimeString, String endTimeString) {
        LocalDateTime startTime = getHourDateTime(startTimeString);
        LocalDateTime endTime = getHourDateTime(endTimeString);

        return startTime.compareTo(endTime);
    }

    /**
     * Same-day ranges get hourly labels and longer ranges get daily ones. For example, 10:30:00 to
     * 12:05:00 on one day gives 10:00:00, 11:00:00 and 12:00:00, each with that date in front.
     */
    public static List<String> getDayHours(String startTimeString, String endTimeString) {
        if (compareDay(startTimeString, endTimeString) == 0) {
            return getHours(startTimeString, endTimeString);
        }
        return getDays(startTimeString, endTimeString);

    }

    private static List<String> getDays(String startTimeString, String endTimeString) {
        LocalDateTime startTime = DateTimeUtils.getDayDateTime(startTimeString);
        LocalDateTime endTime = DateTimeUtils.getDayDateTime(endTimeString);

        List<String> days = new ArrayList<>();
        // Both ends are truncated first and the loop is inclusive, so a range ending mid-day still
        // includes that day's midnight label. If start is after end, the list is empty.
        for (LocalDateTime d = startTime; !d.isAfter(endTime); d = d.plusDays(1)) {
            days.add(DATETIME_FORMATTER.format(d));
        }
        return days;
    }

    private static List<String> getHours(String startTimeString, String endTimeString) {
        LocalDateTime startTime = DateTimeUtils.getHourDateTime(startTimeString);
        LocalDateTime endTime = DateTimeUtils.getHourDateTime(endTimeString);

        List<String> hours = new ArrayList<>();
        for (LocalDateTime d = startTime; !d.isAfter(endTime); d = d.plusHours(1)) {
            hours.add(DATETIME_FORMATTER.format(d));
        }
        return hours;
    }


    /**
     * Catches every exception, so a null string counts as invalid instead of throwing.
     */
    private static boolean invalidDateTime(String timeString) {
        try {
            LocalDateTime.parse(timeString, DATETIME_FORMATTER);
        } catch (Exception e) {
            return true;
        }
        return false;
    }
}
