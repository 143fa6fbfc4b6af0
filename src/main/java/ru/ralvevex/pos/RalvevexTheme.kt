/*
 * Defines named colors and a dark Material 3 color scheme built from them. Many roles share
 * constants, so editing one, such as Selected or Raised, changes every role that uses it.
 */
package ru.ralvevex.pos

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

internal val Ink = Color(0xFF14110D)
internal val Orange = Color(0xFFFF7A18)
internal val Paper = Color(0xFFF6F0E4)
internal val Panel = Color(0xFF201A15)
internal val Raised = Color(0xFF2C241C)
internal val Divider = Color(0xFF473A2E)
internal val Muted = Color(0xFFC9BAA8)
/**
 * Selected fills the primary, secondary and tertiary containers alike.
 */
internal val Selected = Color(0xFF522E19)

/**
 * The Stop pair also supplies the scheme's error roles, while the Success pair stays outside the
 * scheme.
 */
internal val Stop = Color(0xFFFFAA98)
internal val StopBackground = Color(0xFF522820)
internal val Success = Color(0xFFB8E9BB)
internal val SuccessBackground = Color(0xFF233B29)

internal val RalvevexColors = darkColorScheme(
    primary = Orange,
    onPrimary = Ink,
    primaryContainer = Selected,
    onPrimaryContainer = Paper,
    inversePrimary = Color(0xFF8A370B),
    secondary = Muted,
    onSecondary = Ink,
    secondaryContainer = Selected,
    onSecondaryContainer = Paper,
    tertiary = Orange,
    onTertiary = Ink,
    tertiaryContainer = Selected,
    onTertiaryContainer = Paper,
    background = Ink,
    onBackground = Paper,
    surface = Panel,
    onSurface = Paper,
    surfaceVariant = Raised,
    onSurfaceVariant = Muted,
    surfaceTint = Color.Transparent,
    inverseSurface = Paper,
    inverseOnSurface = Ink,
    error = Stop,
    onError = Ink,
    errorContainer = StopBackground,
    onErrorContainer = Stop,
    outline = Color(0xFF8C7866),
    outlineVariant = Divider,
    surfaceBright = Raised,
    surfaceContainer = Panel,
    surfaceContainerHigh = Raised,
    surfaceContainerHighest = Raised,
    surfaceContainerLow = Panel,
    surfaceContainerLowest = Ink,
    surfaceDim = Ink,
)

/**
 * These board colors are not part of the scheme and apply only where named directly.
 */
internal val BoardInProgress = Color(0xFFFFCF85)
internal val BoardInProgressBackground = Color(0xFF49341C)
