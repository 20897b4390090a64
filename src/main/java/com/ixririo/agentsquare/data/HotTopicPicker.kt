package com.ixririo.agentsquare.data

import com.ixririo.agentsquare.domain.HotTopic
import kotlin.random.Random

/**
 * Picks hot-topic cards from a pool.
 *
 * Initial selection: `count` items random-sampled from the pool.
 *
 * Refresh (刷新): it filters still-visible topics out of the pool and random-samples
 * `count` replacements. If too few unseen topics remain, it samples from the whole pool.
 * Determinism for the initial draw comes from the seed; the refresh draw is
 * entropy-seeded so each tap reshuffles.
 */
class HotTopicPicker(
    private val pool: List<HotTopic>,
    /** Day identifier; its hash is the default random seed. */
    private val dayKey: String,
    private val randomSeed: Long = dayKey.hashCode().toLong(),
) {

    fun initial(count: Int = 3): List<HotTopic> {
        // An empty pool throws IllegalArgumentException here. refresh has no such check and
        // returns an empty list.
        require(pool.isNotEmpty())
        val k = count.coerceAtMost(pool.size)
        // The same seed gives the same order, so one dayKey always yields the same initial cards.
        return pool.shuffled(Random(randomSeed)).take(k)
    }

    /**
     * Random `count` topics from the pool, excluding anything still visible. Falls back
     * to the whole pool when fewer than `count` remain.
     */
    fun refresh(currentlyShown: List<HotTopic>, count: Int = 3): List<HotTopic> {
        val shownIds = currentlyShown.map { it.id }.toSet()
        val remaining = pool.filter { it.id !in shownIds }
        // Example: with a pool of 5, 3 shown and count 3, only 2 remain, so all 5 are sampled and
        // shown topics can come back.
        val source = if (remaining.size >= count) remaining else pool
        val k = count.coerceAtMost(source.size)
        // nanoTime makes each call differ even for the same seed and the same shown set.
        val seed = randomSeed xor shownIds.hashCode().toLong() xor System.nanoTime()
        return source.shuffled(Random(seed)).take(k)
    }
}
