package com.albenia.capi.study.checkin

import kotlin.comparisons.compareValues

/** Distance ascending; choices without a distance sort last. */
internal class ChoiceDistanceComparator : Comparator<Choice> {
    /**
     * A missing distance compares as Double.MAX_VALUE, so it sorts last.
     */
    override fun compare(o1: Choice, o2: Choice): Int =
        compareValues(o1.distanceMeters ?: Double.MAX_VALUE, o2.distanceMeters ?: Double.MAX_VALUE)
}
