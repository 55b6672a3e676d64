/**
 * Stand-in for the theme part of the app's shared UI module io.eltavan.ui, which this source release
 * lacks: the design palette, spacing, the Material 3 theme over it, layout direction and app language.
 */
package io.eltavan.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.eltavan.settings.AppSettings
import io.eltavan.settings.StringBackedSettingsStore
import io.eltavan.settings.flow
import io.eltavan.settings.put
import java.util.Locale

data class DesignPalette(
    val dark: Boolean,
    val surface: Color,
    val surfaceElevated: Color,
    val inkStrong: Color,
    val inkSecondary: Color,
    val accent: Color,
    val outlineSoft: Color,
)

val darkDesignColors = DesignPalette(
    dark = true, surface = Color(0xFF121316), surfaceElevated = Color(0xFF1C1D21), inkStrong = Color(0xFFF1F1F4),
    inkSecondary = Color(0xFFA5A7AE), accent = Color(0xFF6EA8FE), outlineSoft = Color(0xFF2C2E34),
)

val lightDesignColors = DesignPalette(
    dark = false, surface = Color(0xFFF4F5F7), surfaceElevated = Color(0xFFFFFFFF), inkStrong = Color(0xFF16171A),
    inkSecondary = Color(0xFF5D6068), accent = Color(0xFF2F6FE4), outlineSoft = Color(0xFFDADCE1),
)

object DesignSpacing {
    val space4 = 4.dp
    val space8 = 8.dp
    val space16 = 16.dp
    val space24 = 24.dp
}

/** "dark" and "light" are fixed; anything else follows the system. */
fun isDarkTheme(theme: String, systemDark: Boolean): Boolean = when (theme) {
    "dark" -> true
    "light" -> false
    else -> systemDark
}

/** The palette for the theme setting; [accent] is a colour as "#RRGGBB" (blank keeps the default). */
fun designPaletteFor(theme: String, systemDark: Boolean, accent: String): DesignPalette {
    val base = if (isDarkTheme(theme, systemDark)) darkDesignColors else lightDesignColors
    val rgb = accent.trim().removePrefix("#").takeIf { it.length == 6 }?.toLongOrNull(16) ?: return base
    return base.copy(accent = Color(0xFF000000 or rgb))
}

@Composable
fun EltaVanTheme(
    palette: DesignPalette = designPaletteFor("system", isSystemInDarkTheme(), ""),
    content: @Composable () -> Unit,
) {
    val p = palette
    val scheme = if (p.dark) {
        darkColorScheme(
            primary = p.accent, background = p.surface, surface = p.surface, surfaceVariant = p.surfaceElevated,
            onBackground = p.inkStrong, onSurface = p.inkStrong, onSurfaceVariant = p.inkSecondary, outline = p.outlineSoft,
        )
    } else {
        lightColorScheme(
            primary = p.accent, background = p.surface, surface = p.surface, surfaceVariant = p.surfaceElevated,
            onBackground = p.inkStrong, onSurface = p.inkStrong, onSurfaceVariant = p.inkSecondary, outline = p.outlineSoft,
        )
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Lays [content] out right-to-left when the app language is written that way. */
@Composable
fun LanguageDirection(content: @Composable () -> Unit) {
    val rtl = Locale.getDefault().language in setOf("ar", "he", "iw", "fa", "ur")
    CompositionLocalProvider(LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr, content = content)
}

/** Stores the system language on first run and makes the stored one the default locale (which resources read). */
suspend fun ensureAppLanguage(settings: StringBackedSettingsStore) {
    val stored = settings.flow(AppSettings.language).value
    if (stored.isBlank()) {
        settings.put(AppSettings.language, Locale.getDefault().toLanguageTag())
    } else {
        Locale.setDefault(Locale.forLanguageTag(stored))
    }
}
