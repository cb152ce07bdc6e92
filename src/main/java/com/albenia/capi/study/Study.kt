package com.albenia.capi.study

import com.albenia.capi.study.expr.Expression
import com.albenia.capi.study.expr.Value
import com.albenia.capi.study.model.FieldworkData
import com.albenia.capi.study.model.StudyDefinition
import java.time.Instant
import java.time.ZoneId

/** A loaded, checked study: the definition and fieldwork, the parsed parameters and lookup tables,
 *  the survey assignments, and the compiled expressions. */
class Study internal constructor(
  val definition: StudyDefinition,
  val fieldwork: FieldworkData,
  /** The survey timezone. */
  val zone: ZoneId,
  val fieldworkStart: Instant,
  val fieldworkEnd: Instant,
  val parameters: Map<String, Value?>,
  val tables: Map<String, Table>,
  val assignments: List<Map<String, Value?>>,
  private val expressions: Map<String, Expression>,
) {
  /** The compiled expression for a source string; fails when the definition has no such expression. */
  fun expression(source: String): Expression =
    expressions[source] ?: error("not an expression of this definition: $source")
}
