/*
 * Holds per-table row counts filled by QueueDao's pending and quarantined queries.
 */
package com.albenia.capi.data.local

data class QueueCounts(
    val checkInEnds: Int,
    val interviews: Int,
    val photos: Int,
    val events: Int,
) {
    val total: Int get() = checkInEnds + interviews + photos + events
}
