/*
 * Defines the app's brand colours as opaque ARGB constants (alpha byte FF), one light set and one
 * dark set. Each role has a main colour, an "On" colour for content drawn over it, a container and
 * an "OnContainer" colour. Theme.kt feeds these into its light and dark Material colour schemes.
 */
package com.albenia.capi.ui.theme

import androidx.compose.ui.graphics.Color

/*
 * Brand palette.
 */
val BrandNavy = Color(0xFF234786)            // primary
/**
 * Navy is an alias of BrandNavy with the same value, so changing BrandNavy also changes the light
 * primary.
 */
val Navy = BrandNavy
val NavyOn = Color(0xFFFFFFFF)
val NavyContainer = Color(0xFFD9E2FF)
val NavyOnContainer = Color(0xFF001945)

val Steel = Color(0xFF4A6272)                // secondary
val SteelOn = Color(0xFFFFFFFF)
val SteelContainer = Color(0xFFCDE5F5)
val SteelOnContainer = Color(0xFF071E2B)

val Ochre = Color(0xFF8A5A00)                // tertiary accent
val OchreOn = Color(0xFFFFFFFF)
val OchreContainer = Color(0xFFFFDEA8)
val OchreOnContainer = Color(0xFF2C1700)

val Danger = Color(0xFFB3261E)               // errors
val DangerOn = Color(0xFFFFFFFF)
val DangerContainer = Color(0xFFF9DEDC)
val DangerOnContainer = Color(0xFF410E0B)

/**
 * Paper is used only as the screen background. Cards and sheets use BrandSurface, which is white,
 * so they stand out slightly from the background.
 */
val Paper = Color(0xFFF4F6FA)                // screen background
val BrandSurface = Color(0xFFFFFFFF)
val BrandOnSurface = Color(0xFF1A1C1E)
val BrandSurfaceVariant = Color(0xFFE1E5EE)
val BrandOnSurfaceVariant = Color(0xFF44474F)
val BrandOutline = Color(0xFF74777F)
val BrandOutlineVariant = Color(0xFFC4C6D0)

/*
 * Dark variants.
 */
val NavyDark = Color(0xFFAFC6FF)
/**
 * The dark set reverses the light pattern: main colours are light tints and their "On" colours are
 * deep shades.
 */
val NavyOnDark = Color(0xFF002D6F)
val NavyContainerDark = Color(0xFF1B3F7C)
/**
 * This is the same value as NavyContainer. The same holds for OchreOnContainerDark and
 * DangerOnContainerDark, so light containers come back as text colours in dark mode.
 */
val NavyOnContainerDark = Color(0xFFD9E2FF)
val SteelDark = Color(0xFFB3CAD9)
val SteelOnDark = Color(0xFF1D3441)
val SteelContainerDark = Color(0xFF334A58)
val SteelOnContainerDark = Color(0xFFCEE5F4)
val OchreDark = Color(0xFFFFB951)
val OchreOnDark = Color(0xFF452B00)
val OchreContainerDark = Color(0xFF634000)
val OchreOnContainerDark = Color(0xFFFFDEA8)
val DangerDark = Color(0xFFF2B8B5)
val DangerOnDark = Color(0xFF601410)
val DangerContainerDark = Color(0xFF8C1D18)
val DangerOnContainerDark = Color(0xFFF9DEDC)
val PaperDark = Color(0xFF111318)
val BrandSurfaceDark = Color(0xFF1A1C21)
val BrandOnSurfaceDark = Color(0xFFE2E2E9)
/**
 * BrandSurfaceVariantDark equals BrandOnSurfaceVariant, and BrandOutlineVariantDark reuses it as
 * well.
 */
val BrandSurfaceVariantDark = Color(0xFF44474F)
val BrandOnSurfaceVariantDark = Color(0xFFC4C6D0)
val BrandOutlineDark = Color(0xFF8E9099)
val BrandOutlineVariantDark = Color(0xFF44474F)
