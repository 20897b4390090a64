package com.ixririo.agentsquare.domain

import java.time.Instant
import java.time.temporal.ChronoUnit

/** Freshness label of an agent, from its `distilledAt` vs now. */
object Freshness {
    fun label(distilledAt: Instant, now: Instant = Instant.now()): String {
        // Counts whole 24-hour spans, truncated: 36 hours gives 1; future times go negative.
        val days = ChronoUnit.DAYS.between(distilledAt, now)
        return when {
            days < 1 -> "很新鲜"
            days <= 7 -> "$days 天前"
            else -> "偏旧"
        }
    }
}
