/*
 * Date rules called by generated promotion code: ranges, before/after on date (yyyy-MM-dd) or time
 * (HH:mm), day and week frequencies counted from a start date, days of the month and week days.
 */
package helpers

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

class DateHelper {
    private static LocalDateTime local(Date date) {
        LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault())
    }

    static boolean dateInRange(Date date, String from, String to) {
        dateAfter(date, from) && dateBefore(date, to)
    }

    static boolean dateAfter(Date date, String value) {
        local(date).toLocalDate() >= LocalDate.parse(value)
    }

    static boolean dateBefore(Date date, String value) {
        local(date).toLocalDate() <= LocalDate.parse(value)
    }

    static boolean timeInRange(Date date, String from, String to) {
        timeAfter(date, from) && timeBefore(date, to)
    }

    static boolean timeAfter(Date date, String value) {
        local(date).toLocalTime() >= LocalTime.parse(value)
    }

    static boolean timeBefore(Date date, String value) {
        local(date).toLocalTime() <= LocalTime.parse(value)
    }

    /** Every freq days from the start date on. */
    static boolean dayFrecuencyInRange(Date date, String start, int freq) {
        long days = ChronoUnit.DAYS.between(LocalDate.parse(start), local(date).toLocalDate())
        days >= 0 && days % freq == 0
    }

    /** Every freq weeks from the start date's week on, any day of such a week. */
    static boolean weekFrecuencyInRange(Date date, String start, int freq) {
        LocalDate first = LocalDate.parse(start).with(DayOfWeek.MONDAY)
        long weeks = ChronoUnit.WEEKS.between(first, local(date).toLocalDate().with(DayOfWeek.MONDAY))
        weeks >= 0 && weeks % freq == 0
    }

    /** On the given day of every month. */
    static boolean dayOfTheMonthFrequencyInRange(Date date, int day) {
        local(date).dayOfMonth == day
    }

    /** On the given day of the month counted from its end: 1 is the last day. */
    static boolean dayMonthFrequencyInRange(Date date, int dayFromEnd) {
        LocalDate d = local(date).toLocalDate()
        d.lengthOfMonth() - d.dayOfMonth + 1 == dayFromEnd
    }

    /** Week days numbered 1 (Monday) to 7 (Sunday). */
    static boolean isWeekDay(Date date, int... days) {
        local(date).dayOfWeek.value in days
    }
}
