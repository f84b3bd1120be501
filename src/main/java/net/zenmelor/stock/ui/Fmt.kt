/*
 * Turns raw ISO dates, ISO timestamps and counts into short US-English display text. date and
 * instant parse with java.time and return the input unchanged when parsing fails. They compare
 * against the device's current date so nearby days read as Today, Tomorrow or Yesterday. Other
 * days use "MMM d", and the year is added only when it differs from the current one. Counts get a
 * unit word or sign, and underscore codes become capitalized labels.
 */
package net.zenmelor.stock.ui

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Human formatters. The API returns raw machine values; the client presents
 * "Feb 12" / "3 hours ago" / "6 units" / "+40" / "Qa".
 */
object Fmt {
    /**
     * Each getter builds a new formatter on every access, and Locale.US keeps month names and
     * AM/PM in English whatever the device locale.
     */
    private val day get() = DateTimeFormatter.ofPattern("MMM d", Locale.US)
    private val dayYear get() = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
    private val time get() = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    /** "2026-02-12" -> "Today" / "Tomorrow" / "Yesterday" / "Feb 12". */
    fun date(
        iso: String?,
        midSentence: Boolean = false,
    ): String? {
        if (iso == null) return null
        // Unparseable input is returned unchanged rather than null, so the caller still shows the
        // raw text.
        val parsed = runCatching { LocalDate.parse(iso) }.getOrNull() ?: return iso
        val today = LocalDate.now()
        val rel =
            when (parsed) {
                today -> "Today"
                today.plusDays(1) -> "Tomorrow"
                today.minusDays(1) -> "Yesterday"
                else -> null
            }
        if (rel != null) return if (midSentence) rel.lowercase() else rel
        val f = if (parsed.year == today.year) day else dayYear
        return parsed.format(f)
    }

    /** A timestamp -> "3 hours ago" / "Today at 5:08 PM" / "Feb 12, 2026 at 5:08 PM". */
    fun instant(iso: String?): String {
        if (iso == null) return ""
        val odt = runCatching { OffsetDateTime.parse(iso) }.getOrNull() ?: return iso
        val zoned = odt.atZoneSameInstant(ZoneId.systemDefault())
        val secs = Duration.between(odt.toInstant(), Instant.now()).seconds
        val today = LocalDate.now()
        return when {
            secs < 60 -> "Just now"
            secs < 3600 -> "${secs / 60} min ago"
            // Integer division means 7,500 seconds gives h = 2, shown as "2 hours ago"; from six
            // hours on, the calendar-day wording below takes over.
            secs < 6 * 3600 -> {
                val h = secs / 3600
                if (h == 1L) "1 hour ago" else "$h hours ago"
            }
            zoned.toLocalDate() == today -> "Today at ${zoned.format(time)}"
            zoned.toLocalDate() == today.minusDays(1) -> "Yesterday at ${zoned.format(time)}"
            else ->
                zoned.format(if (zoned.year == today.year) day else dayYear) +
                    " at ${zoned.format(time)}"
        }
    }

    /** 6, "ea" -> "6 units". */
    fun units(
        n: Int,
        unit: String? = null,
    ): String =
        when {
            // Any unit other than "ea" is shown as given, without pluralizing; "ea" and null fall
            // through to "unit"/"units" chosen by n.
            unit != null && unit != "ea" -> "$n $unit"
            n == 1 -> "1 unit"
            else -> "$n units"
        }

    /** 40 -> "+40"; -2 -> "-2". */
    fun signed(n: Int): String = if (n > 0) "+$n" else n.toString()

    /** "in_stock" -> "In stock". */
    fun label(raw: String): String {
        val s = raw.replace('_', ' ')
        return s.replaceFirstChar { it.uppercase() }
    }
}
