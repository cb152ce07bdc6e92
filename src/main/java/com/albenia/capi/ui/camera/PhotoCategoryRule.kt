/*
 * Pairs a code and label with an Int min and a nullable max.
 */
package com.albenia.capi.ui.camera

data class PhotoCategoryRule(
    val code: String,
    val label: String,
    val min: Int,
    val max: Int?
)
