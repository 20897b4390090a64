/*
 * Formats instants as minute-precision local date and time in the device's default time zone.
 */
package com.ixririo.agentsquare.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object TimeFormat {
    /**
     * DateTimeFormatter is immutable, so one shared instance is reused.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** Local date and time of [at], e.g. "2026-07-30 14:05". */
    fun formatDistilledAt(at: Instant): String = formatter.format(at.atZone(ZoneId.systemDefault()))
}
