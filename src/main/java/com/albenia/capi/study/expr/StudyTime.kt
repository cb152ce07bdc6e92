package com.albenia.capi.study.expr

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Turns a window's time-of-day into actual instants.
 */
object StudyTime {

    /** The instant at [time] on [date] in [zone]. */
    fun atLocal(date: LocalDate, time: Value.TimeOfDay, zone: ZoneId): Instant =
        // A local time skipped by a daylight-saving gap is moved later by the length of the gap.
        ZonedDateTime.ofLocal(LocalDateTime.of(date, LocalTime.of(time.minutes / 60, time.minutes % 60)), zone, null)
            .toInstant()

    /**
     * The first instant at or after [at] that falls on [time]: today's when it
     * has not yet passed, tomorrow's otherwise.
     */
    fun endOfDay(at: Instant, time: Value.TimeOfDay, zone: ZoneId): Instant {
        val today = at.atZone(zone).toLocalDate()
        val deadline = atLocal(today, time, zone)
        // A deadline exactly at [at] counts as today's: at 17:00 with a 17:00 time, [at] itself is
        // returned.
        return if (deadline >= at) deadline else atLocal(today.plusDays(1), time, zone)
    }

    /**
     * The first occurrence, of those opening yesterday, today and tomorrow,
     * that has not ended by [at].
     *
     * A window whose end is not after its start crosses midnight and closes on
     * the following day.
     */
    fun occurrence(start: Value.TimeOfDay, end: Value.TimeOfDay, at: Instant, zone: ZoneId): Occurrence {
        // Equal start and end counts as crossing midnight, a 24-hour window; 22:00–06:00 closes at
        // 06:00 next day.
        val crossesMidnight = end.minutes <= start.minutes
        val today = at.atZone(zone).toLocalDate()
        // Yesterday is included so an overnight window still open after midnight is found.
        val candidates = listOf(today.minusDays(1), today, today.plusDays(1)).map { day ->
            val opens = atLocal(day, start, zone)
            val closes = atLocal(if (crossesMidnight) day.plusDays(1) else day, end, zone)
            Occurrence(opens, closes)
        }
        // The result may not have opened yet: it is the current occurrence or the next.
        return candidates.first { it.end > at }
    }

    /** The opening and closing of a single occurrence. */
    data class Occurrence(val start: Instant, val end: Instant)
}
