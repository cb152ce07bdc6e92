package com.albenia.capi.ui.theme

import androidx.compose.material3.Typography

/** The Material 3 type scale, unchanged. */
val Typography = Typography()
