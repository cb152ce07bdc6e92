/*
 * Builds Material 3 light and dark colour schemes from the palette constants and defines corner
 * shapes. It exposes one composable that picks a scheme and wraps the caller's content in
 * MaterialTheme together with these shapes and Typography. Screens read colours and shapes through
 * MaterialTheme inside this wrapper, so palette edits reach them only through the two schemes
 * here.
 */
package com.albenia.capi.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Every surfaceContainer level except High is set to BrandSurface, so those levels look the same
 * as plain surface. High gets its own slightly darker grey. onBackground reuses BrandOnSurface.
 * Roles not named here keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = Navy,
    onPrimary = NavyOn,
    primaryContainer = NavyContainer,
    onPrimaryContainer = NavyOnContainer,
    secondary = Steel,
    onSecondary = SteelOn,
    secondaryContainer = SteelContainer,
    onSecondaryContainer = SteelOnContainer,
    tertiary = Ochre,
    onTertiary = OchreOn,
    tertiaryContainer = OchreContainer,
    onTertiaryContainer = OchreOnContainer,
    error = Danger,
    onError = DangerOn,
    errorContainer = DangerContainer,
    onErrorContainer = DangerOnContainer,
    background = Paper,
    onBackground = BrandOnSurface,
    surface = BrandSurface,
    onSurface = BrandOnSurface,
    surfaceVariant = BrandSurfaceVariant,
    onSurfaceVariant = BrandOnSurfaceVariant,
    outline = BrandOutline,
    outlineVariant = BrandOutlineVariant,
    surfaceContainer = BrandSurface,
    surfaceContainerHigh = Color(0xFFECEFF5),
    surfaceContainerLow = BrandSurface,
    surfaceContainerLowest = BrandSurface
)

/**
 * This mirrors LightColors role for role, using the dark constants. When a constant changes, its
 * "On" partner must still contrast with it in both schemes.
 */
private val DarkColors = darkColorScheme(
    primary = NavyDark,
    onPrimary = NavyOnDark,
    primaryContainer = NavyContainerDark,
    onPrimaryContainer = NavyOnContainerDark,
    secondary = SteelDark,
    onSecondary = SteelOnDark,
    secondaryContainer = SteelContainerDark,
    onSecondaryContainer = SteelOnContainerDark,
    tertiary = OchreDark,
    onTertiary = OchreOnDark,
    tertiaryContainer = OchreContainerDark,
    onTertiaryContainer = OchreOnContainerDark,
    error = DangerDark,
    onError = DangerOnDark,
    errorContainer = DangerContainerDark,
    onErrorContainer = DangerOnContainerDark,
    background = PaperDark,
    onBackground = BrandOnSurfaceDark,
    surface = BrandSurfaceDark,
    onSurface = BrandOnSurfaceDark,
    surfaceVariant = BrandSurfaceVariantDark,
    onSurfaceVariant = BrandOnSurfaceVariantDark,
    outline = BrandOutlineDark,
    outlineVariant = BrandOutlineVariantDark,
    surfaceContainer = BrandSurfaceDark,
    surfaceContainerHigh = Color(0xFF24262B),
    surfaceContainerLow = BrandSurfaceDark,
    surfaceContainerLowest = BrandSurfaceDark
)

/**
 * Only small, medium and large are set (8, 12 and 16 dp). extraSmall and extraLarge keep the
 * Material defaults.
 */
private val AppShapes = androidx.compose.material3.Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp)
)

/**
 * darkTheme defaults to the system setting when the call is made. Callers can pass a fixed value
 * to force one scheme, for example in previews.
 */
@Composable
fun BestResponseCAPITheme(
    darkTheme: Boolean = isSystemInDarkTheme(),  // dark mode follows the system setting
    content: @Composable () -> Unit
) {
    // Both schemes are top-level vals that are built once. Switching themes only changes which
    // object is passed in, and nothing is rebuilt.
    val colors = if (darkTheme) DarkColors else LightColors
    MaterialTheme(colorScheme = colors, typography = Typography, shapes = AppShapes, content = content)
}
