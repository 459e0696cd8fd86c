/*
 * Renders a clock from preformatted strings. It splits the time on colons into a large
 * hours:minutes run and a smaller teal seconds run, bottom-aligned in one row, and shows the date
 * in uppercase beneath. All three text runs share one black drop shadow. The composable keeps no
 * state, so what it shows changes only when the caller passes new strings.
 */
package com.fenrovik.meettv.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.fenrovik.meettv.presentation.theme.AccentTeal
import com.fenrovik.meettv.presentation.theme.TextPrimary
import com.fenrovik.meettv.presentation.theme.TextSecondary

/**
 * Big digital clock display.
 * Shows time in large light-weight font with teal seconds,
 * and date below in uppercase. Features strong text shadows.
 *
 * @param timeString Formatted time (HH:mm:ss)
 * @param dateString Formatted date
 */
@Composable
fun ClockView(
    timeString: String,
    dateString: String,
    modifier: Modifier = Modifier
) {
    // For "12:34:56" this yields ["12","34","56"]. For "12:34" there are only two parts, so
    // seconds fall back to "00". An empty string yields the single part [""], so hours:minutes
    // falls back to "00:00". Parts beyond the third are ignored.
    val timeParts = timeString.split(":")
    val hoursMinutes = if (timeParts.size >= 2) "${timeParts[0]}:${timeParts[1]}" else "00:00"
    val seconds = if (timeParts.size >= 3) timeParts[2] else "00"

    // This one Shadow is reused by every Text below so they all match: 85% opaque black, offset 2
    // down and right, blur radius 8.
    val textShadow = Shadow(
        color = Color.Black.copy(alpha = 0.85f),
        offset = Offset(2f, 2f),
        blurRadius = 8f
    )

    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Time: HH:mm :ss (seconds in teal)
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start
        ) {
            // The negative letter spacing pulls the large thin digits closer together.
            Text(
                text = hoursMinutes,
                color = TextPrimary,
                fontSize = 110.sp,
                fontWeight = FontWeight.W200,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = (-2).sp,
                style = androidx.compose.ui.text.TextStyle(
                    shadow = textShadow
                )
            )
            // Start padding separates the seconds from the minutes. Bottom padding lifts them 20dp
            // above the row's shared bottom edge. That offset depends on both font sizes, so
            // changing either shifts where the seconds sit.
            Text(
                text = ":$seconds",
                color = AccentTeal,
                fontSize = 48.sp,
                fontWeight = FontWeight.W400,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = (-1).sp,
                modifier = Modifier.padding(start = 4.dp, bottom = 20.dp),
                style = androidx.compose.ui.text.TextStyle(
                    shadow = textShadow
                )
            )
        }

        // Fixed gap between the time row and the date line.
        Spacer(modifier = Modifier.height(8.dp))

        // Date in secondary color, uppercase with wide letter spacing
        Text(
            text = dateString.uppercase(),
            color = TextSecondary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
            letterSpacing = 3.sp,
            style = androidx.compose.ui.text.TextStyle(
                shadow = textShadow
            )
        )
    }
}
