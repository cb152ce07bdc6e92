package com.albenia.capi.study.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Rule kind discriminator; serialized as the lowercase name. */
@Serializable
enum class RuleType {
    /**
     * Any other type string fails decoding, since Rule.type has no default.
     */
    @SerialName("window") WINDOW,
    @SerialName("quota") QUOTA,
}
