package com.albenia.capi.study.checkin

import com.albenia.capi.study.model.CheckInField

/** A reason a check-in field's answer is not acceptable. */
sealed interface FieldProblem {
    /**
     * As data classes, two problems of the same kind on the same field compare equal.
     */
    val field: CheckInField

    data class SpecifyMissing(override val field: CheckInField) : FieldProblem
    data class Missing(override val field: CheckInField) : FieldProblem
    data class NotOffered(override val field: CheckInField) : FieldProblem
}
