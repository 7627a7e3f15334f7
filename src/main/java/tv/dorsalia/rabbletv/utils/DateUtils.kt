package tv.dorsalia.rabbletv.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * Date(Long.MAX_VALUE) is the latest instant a Date can hold.
     */
    var MAX_DATE: Date = Date(Long.MAX_VALUE)

    /**
     * Returns date like Aug 06
     */
    @JvmStatic
    fun shortDate(date: Date): String {
        // Month name and order follow the device locale. SimpleDateFormat holds mutable state, so
        // a new one is built on every call.
        val formatter = SimpleDateFormat("MMM dd", Locale.getDefault())
        return formatter.format(date)

    }
    /**
     * Returns date like 1:00 PM
     */
    @JvmStatic
    fun shortTime(date: Date): String {
        // 12-hour clock with no leading zero on the hour and the locale's AM/PM marker.
        val formatter = SimpleDateFormat("h:mm a", Locale.getDefault())
        return formatter.format(date)

    }

    /**
     * Clears the time component of a date as well as milliseconds and returns a copy of the modified date.
     */
    fun clearTime(date: Date?): Date? {
        // Truncates in the default time zone. The input Date is left unchanged and a new Date is
        // returned.
        return if (date == null) {
            null
        } else {
            val c = Calendar.getInstance()
            c.time = date

            c[Calendar.HOUR_OF_DAY] = 0
            c[Calendar.MINUTE] = 0
            c[Calendar.SECOND] = 0
            c[Calendar.MILLISECOND] = 0

            c.time
        }
    }

    /**
     * Returns the time for beginning of day for given date
     */
    fun getDay(activeStart: Date?): Long {
        // Same truncation as clearTime, but returns the epoch milliseconds of local midnight.
        val c = Calendar.getInstance()
        c.time = activeStart

        c[Calendar.HOUR_OF_DAY] = 0
        c[Calendar.MINUTE] = 0
        c[Calendar.SECOND] = 0
        c[Calendar.MILLISECOND] = 0

        return c.time.time
    }

    /**
     * Returns the end time of the day of the given date as a clone. 11:59:59:999 PM
     */
    fun getEnd(date: Date?): Date? {
        return if (date == null) {
            null
        } else {
            val c = Calendar.getInstance()
            c.time = date

            // Last millisecond of the day in the default time zone, so clearTime to getEnd covers
            // the whole day inclusively.
            c[Calendar.HOUR_OF_DAY] = 23
            c[Calendar.MINUTE] = 59
            c[Calendar.SECOND] = 59
            c[Calendar.MILLISECOND] = 999

            c.time
        }
    }

    /**
     * Returns date with start of day
     */
    fun getStart(date: Date): Date? {
        // Delegates to clearTime, so a non-null date always gives a non-null result.
        return clearTime(date)
    }

    /**
     * Returns true if this date contains real time information (if it contains stuff after the date)
     */
    fun hasTime(date: Date?): Boolean {
        if (date == null) return false

        val c = Calendar.getInstance()
        c.time = date

        // Fields are read in the default time zone. Only exact local midnight counts as having no
        // time.
        return if (c[Calendar.HOUR_OF_DAY] > 0)
            true
        else (if (c[Calendar.MINUTE] > 0)
            true
        else (if (c[Calendar.SECOND] > 0)
            true
        else
            c[Calendar.MILLISECOND] > 0))
    }

    /**
     * Checks if this date is after the date provided.
     *
     * @param cal1 the first date, not altered, not null
     * @param cal2 the second date, not altered, not null
     * @return true if cal1 is after cal2, ignoring time
     * @throws IllegalArgumentException if the date is `null`
     */
    fun isAfterDay(cal1: Calendar?, cal2: Calendar?): Boolean {
        // require throws IllegalArgumentException on null and smart-casts both calendars to
        // non-null below.
        require(!(cal1 == null || cal2 == null)) { "The dates must not be null" }
        // Compares era, then year, then day of year, ignoring time of day. Dec 31 23:00 is not
        // after Dec 31 01:00, but Jan 1 00:00 is after Dec 31 23:59 of the year before.
        return if (cal1.get(Calendar.ERA) < cal2.get(Calendar.ERA)) false else if (cal1.get(Calendar.ERA) > cal2.get(
                Calendar.ERA
            )
        ) true else if (cal1.get(Calendar.YEAR) < cal2.get(Calendar.YEAR)) false else if (cal1.get(
                Calendar.YEAR
            ) > cal2.get(Calendar.YEAR)
        ) true else cal1.get(Calendar.DAY_OF_YEAR) > cal2.get(Calendar.DAY_OF_YEAR)

    }

    /**
     * Convenience method for [.isAfterDay] that takes two Date objects.
     */
    fun isAfterDay(date1: Date?, date2: Date?): Boolean {
        // Both dates go through default-zone calendars, so the day boundary is local midnight.
        require(!(date1 == null || date2 == null)) { "The dates must not be null" }
        val c1 = Calendar.getInstance()
        c1.time = date1
        val c2 = Calendar.getInstance()
        c2.time = date2
        return isAfterDay(c1, c2)
    }

    /**
     * Checks if the first date is before the second date ignoring time.
     *
     * @param cal1 the first date not altered, not null.
     * @param cal2 the second date not altered, not null.
     * @return true if cal1 date is before cal2 date ignoring time.
     * @throws IllegalArgumentException if either date is `null`.
     */
    fun isBeforeDay(cal1: Calendar?, cal2: Calendar?): Boolean {
        require(!(cal1 == null || cal2 == null)) { "The dates must not be null" }
        // Reaching the <= branch means the years are equal, so only day of year decides. The final
        // false covers a later year.
        return if (cal1.get(Calendar.ERA) < cal2.get(Calendar.ERA)) true else if (cal1.get(Calendar.ERA) > cal2.get(
                Calendar.ERA
            )
        ) false else if (cal1.get(Calendar.YEAR) < cal2.get(Calendar.YEAR)) true else if (cal1.get(
                Calendar.YEAR
            ) <= cal2.get(Calendar.YEAR)
        ) cal1.get(Calendar.DAY_OF_YEAR) < cal2.get(Calendar.DAY_OF_YEAR) else false

    }

    /**
     * Convenience method for [.isBeforeDay] that takes two Date objects.
     */
    fun isBeforeDay(date1: Date?, date2: Date?): Boolean {
        require(!(date1 == null || date2 == null)) { "The dates must not be null" }

        val c1 = Calendar.getInstance()
        c1.time = date1
        val c2 = Calendar.getInstance()
        c2.time = date2

        return isBeforeDay(c1, c2)
    }

    /**
     * Checks if two calendars are on the same day ignoring time.
     */
    fun isSameDay(cal1: Calendar?, cal2: Calendar?): Boolean {
        require(!(cal1 == null || cal2 == null)) { "The dates must not be null" }
        // Era and year are both needed because a day of year repeats every year.
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(
            Calendar.YEAR
        ) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Convenience method for [.isSameDay] that takes two Date objects.
     */
    fun isSameDay(date1: Date?, date2: Date?): Boolean {
        require(!(date1 == null || date2 == null)) { "The dates must not be null" }
        val c1 = Calendar.getInstance()
        c1.time = date1

        val c2 = Calendar.getInstance()
        c2.time = date2

        return isSameDay(c1, c2)
    }

    /**
     * Checks if the given date is today
     */
    fun isToday(cal: Calendar): Boolean {

        // Compares against the current moment in the default time zone.
        val today = Calendar.getInstance()
        return isSameDay(cal, today)
    }

    /**
     * Checks if the given date is today
     */
    fun isToday(date: Date): Boolean {
        val today = Calendar.getInstance()
        return isSameDay(date, today.time)
    }

    /**
     * Checks if the date is after today and not later than the given number of days ahead
     * @throws IllegalArgumentException
     */
    fun isWithinDaysFuture(cal: Calendar?, days: Int): Boolean {
        // Today itself never counts. With days = 7 the window runs from tomorrow through the
        // seventh day ahead, inclusive. A days value of 0 or less always gives false.
        require(cal != null) { "The date must not be null" }
        val today = Calendar.getInstance()

        val maxDate = Calendar.getInstance()
        // maxDate keeps the current time of day, but only its day is compared.
        maxDate.add(Calendar.DAY_OF_YEAR, days)
        // is after today and not after max
        return isAfterDay(cal, today) && !isAfterDay(cal, maxDate)
    }

    /**
     * Checks if the date is after today and not later than the given number of days ahead
     * @throws IllegalArgumentException
     */
    fun isWithinDaysFuture(date: Date?, days: Int): Boolean {
        require(date != null) { "The date must not be null" }
        val cal = Calendar.getInstance()
        cal.time = date
        return isWithinDaysFuture(cal, days)
    }

    /**
     * Returns the max date of two dates, null will return the non-null value, or null if both are null
     */
    fun max(d1: Date?, d2: Date?): Date? {
        // max(null, null)=null
        // max(null, d2)=d2
        // max(d1, null)=d1
        // max(d1, d2)=the later of the two
        return if (d1 == null && d2 == null)
            null
        else if (d1 == null) {
            d2
        } else if (d2 == null) {
            d1
        } else if (d1.after(d2)) {
            // Equal dates fall through to d2.
            d1
        } else
            d2
    }

    /**
     * Returns min date of two dates, null will return the non-null value, or null if both are null
     */
    fun min(d1: Date?, d2: Date?): Date? {
        // min(null, null)=null
        // min(null, d2)=d2
        // min(d1, null)=d1
        // min(d1, d2)=the earlier of the two
        return if (d1 == null && d2 == null)
            null
        else if (d1 == null) {
            d2
        } else if (d2 == null) {
            d1
        } else if (d1.before(d2)) {
            // Equal dates fall through to d2.
            d1
        } else
            d2
    }
}
