package com.albenia.capi.data.remote

import kotlinx.serialization.Serializable

/**
 * App policy: the minimum and latest version codes the app must meet, and where to download an
 * update. [apkUrl] is optional and may be omitted.
 */
@Serializable
data class AppPolicy(val minVersionCode: Int, val latestVersionCode: Int, val apkUrl: String? = null)
