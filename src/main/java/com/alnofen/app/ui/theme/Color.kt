/*
 * Declares six opaque ARGB colors as Ints; toInt() is needed because these hex literals exceed Int
 * range.
 */
package com.alnofen.app.ui.theme

val Purple80: Int = 0xFFD0BCFF.toInt()
val PurpleGrey80: Int = 0xFFCCC2DC.toInt()
val Pink80: Int = 0xFFEFB8C8.toInt()

val Purple40: Int = 0xFF6650a4.toInt()
val PurpleGrey40: Int = 0xFF625b71.toInt()
val Pink40: Int = 0xFF7D5260.toInt()
