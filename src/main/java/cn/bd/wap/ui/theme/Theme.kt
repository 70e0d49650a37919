/*
 * Picks a color scheme and wraps content in MaterialTheme. After each composition, it also styles
 * the host window so content sits inside the system bars under a white status bar with dark icons.
 * That window styling is the same whether the theme is light or dark.
 */
package cn.bd.wap.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun YetuTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Dynamic colors are used only when the caller passes dynamicColor = true on Android 12 (API
    // 31) or later. Otherwise the static schemes from Color.kt apply, which is the default case.
    val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        if (darkTheme) DarkColorScheme else LightColorScheme
    }

    val view = LocalView.current

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )

    // SideEffect runs after every successful composition, so these window settings are reapplied
    // each time and override any changes made elsewhere.
    SideEffect {
        // If the view's context is not an Activity, the window is left untouched.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        // Passing true keeps app content out from under the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val windowInsetsController = WindowInsetsControllerCompat(window, view)
        windowInsetsController.isAppearanceLightStatusBars = true // 白底黑字
        window.statusBarColor = android.graphics.Color.WHITE
    }
}
