/*
 * ARGB colors: the 80 set feeds the dark scheme and the 40 set feeds the light scheme.
 */
package cn.bd.wap.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFF000000)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF000000)
val PurpleGrey40 = Color(0xFF625B71)
val Pink40 = Color(0xFF7D5260)
