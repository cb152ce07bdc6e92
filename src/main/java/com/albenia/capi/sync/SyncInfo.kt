/*
 * Immutable status snapshot with running and revoked flags, last success time and last error
 * details; every field has a default of false or null.
 */
package com.albenia.capi.sync

data class SyncInfo(
  val running: Boolean = false,
  val lastSuccessMillis: Long? = null,
  val lastErrorMillis: Long? = null,
  val lastErrorEndpoint: String? = null,
  val lastErrorStatus: Int? = null,
  val lastErrorCode: String? = null,
  val revoked: Boolean = false,
)
