/*
 * Accent and text colours shared by the dark room screen.
 */
package com.fenrovik.meettv.presentation.theme

import androidx.compose.ui.graphics.Color

val AccentTeal = Color(0xFF26C6B5)
val TextPrimary = Color(0xFFF5F7FA)
val TextSecondary = Color(0xFFB8C2CC)
