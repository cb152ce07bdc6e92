package com.albenia.capi.study

import com.albenia.capi.study.expr.Value

/** A loaded row: its code, its label, and one typed value per column. */
data class Row(val code: Long, val label: String, val values: Map<String, Value?>) {
  /** A column's value, or the row's code/label under their reserved names; null when unknown. */
  fun column(name: String): Value? = when (name) {
    "code" -> Value.Integer(code)
    "label" -> Value.Text(label)
    else -> values[name]
  }
}
