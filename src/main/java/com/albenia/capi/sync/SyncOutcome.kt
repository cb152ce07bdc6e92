/*
 * Enum of four outcome values, with no fields or behavior attached.
 */
package com.albenia.capi.sync

enum class SyncOutcome {
  DONE,
  RETRY,
  UNAUTHORIZED,
  NOT_READY,
}
