package com.albenia.capi.study

import com.albenia.capi.study.model.TableDecl

/** A lookup table: its declaration, its rows, and the rows by code. */
class Table(val declaration: TableDecl, val rows: List<Row>) {
  /**
   * With duplicate codes the later row wins here, while rows keeps both.
   */
  val byCode: Map<Long, Row> = rows.associateBy { it.code }
}
