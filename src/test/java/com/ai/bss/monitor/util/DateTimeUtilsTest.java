/*
 * Tests the static DateTimeUtils on yyyy-MM-dd HH:mm:ss strings: range checking, listing hours or
 * days, and formatting epoch milliseconds in the system zone.
 */
package com.ai.bss.monitor.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ai.abc.exception.BaseException;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class DateTimeUtilsTest {

    @Test
    void rejectsEmptyMalformedAndReversedRanges() {
        // An empty start, a slash-separated end and a start one day after the end must each throw
        // BaseException; only the reversed range has its message checked.
        assertThatThrownBy(() -> DateTimeUtils.dateTimeCheck("", "2026-12-01 10:00:00"))
                .isInstanceOf(BaseException.class);
        assertThatThrownBy(() -> DateTimeUtils.dateTimeCheck("2026-12-01 10:00:00", "2026/12/01 11:00"))
                .isInstanceOf(BaseException.class);
        assertThatThrownBy(() -> DateTimeUtils.dateTimeCheck("2026-12-02 10:00:00", "2026-12-01 10:00:00"))
                .isInstanceOf(BaseException.class).hasMessage("开始时间不能晚于结束时间.");
    }

    @Test
    void listsTheHoursOfOneDayAndTheDaysOfSeveral() {
        // The range must pass the check before it is listed.
        DateTimeUtils.dateTimeCheck("2026-12-01 10:20:00", "2026-12-01 12:05:00");

        // Within one day, hours are listed from the start's hour at :00 through the end's hour, so
        // 10:20 to 12:05 gives 10, 11 and 12.
        assertThat(DateTimeUtils.getDayHours("2026-12-01 10:20:00", "2026-12-01 12:05:00"))
                .containsExactly("2026-12-01 10:00:00", "2026-12-01 11:00:00", "2026-12-01 12:00:00");
        // Across days, midnights are listed instead: 23:00 on the 30th to 01:00 on the 2nd gives
        // three days.
        assertThat(DateTimeUtils.getDayHours("2026-11-30 23:00:00", "2026-12-02 01:00:00"))
                .containsExactly("2026-11-30 00:00:00", "2026-12-01 00:00:00", "2026-12-02 00:00:00");
    }

    @Test
    void formatsEpochMillisInTheSystemZone() {
        // Built from a local time in the same system zone the method formats in, so the expected
        // string holds in any zone.
        long millis = LocalDateTime.of(2026, 12, 1, 8, 30, 5)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        assertThat(DateTimeUtils.convertTimeToString(millis)).isEqualTo("2026-12-01 08:30:05");
    }
}
