package com.albenia.capi.ui.camera

/**
 * Sealed, so a when over the problems covers every case and needs no else branch.
 */
sealed interface SelectionProblem {
    /** No photos were selected at all. */
    data object NothingSelected : SelectionProblem

    /** Photos are missing a category; [count] says how many. */
    data class MissingCategory(val count: Int) : SelectionProblem

    /** More photos than the rule permits in this category. */
    data class TooMany(val rule: PhotoCategoryRule, val have: Int) : SelectionProblem

    /** Fewer photos than the rule needs in this category. */
    data class TooFew(val rule: PhotoCategoryRule, val have: Int) : SelectionProblem

}
