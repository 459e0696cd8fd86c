/*
 * Lists the hardware pass-through inputs of a TV that are currently connected, each as a
 * TvInputSource with a display name and a coarse port type. It reads the platform's TV input
 * service. Any exception ends the scan but keeps the inputs already collected. When the list ends
 * up empty, for any reason, a fixed list of four HDMI/AV entries is returned instead.
 */
package com.fenrovik.meettv.presentation.utils

import android.content.Context
import android.media.tv.TvInputManager
import com.fenrovik.meettv.domain.model.TvInputSource

object TvInputScanner {
    /**
     * Scans available hardware pass-through TV inputs.
     */
    fun scanAvailableDevices(context: Context): List<TvInputSource> {
        val sources = mutableListOf<TvInputSource>()
        try {
            // A safe cast, so a device without the TV input service yields an empty list and goes
            // straight to the fixed entries.
            val tvInputManager = context.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager
            val inputs = tvInputManager?.tvInputList ?: emptyList()
            
            for (input in inputs) {
                if (input.isPassthroughInput) {
                    val state = tvInputManager?.getInputState(input.id)
                    // Only include inputs that are currently connected
                    if (state != null && state == TvInputManager.INPUT_STATE_CONNECTED) {
                        val serviceLabel = input.loadLabel(context).toString()
                        val customLabel = input.loadCustomLabel(context)?.toString()
                        // A user-set custom label takes precedence over the label supplied by the
                        // input's service.
                        val displayName = customLabel ?: serviceLabel
                        // The type is a case-insensitive substring match on the id, and the first
                        // match wins. An id containing both "hdmi" and "av" is HDMI, any other id
                        // containing "av" is AV, and an id with none of the three substrings is
                        // "PORT".
                        val typeStr = when {
                            input.id.contains("hdmi", ignoreCase = true) -> "HDMI"
                            input.id.contains("av", ignoreCase = true) -> "AV"
                            input.id.contains("component", ignoreCase = true) -> "COMPONENT"
                            else -> "PORT"
                        }
                        sources.add(
                            TvInputSource(
                                input.id,
                                displayName,
                                typeStr,
                                true
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Only prints the error; sources found before the failure are still returned.
            e.printStackTrace()
        }
        
        // If no inputs were found, add placeholder sources
        if (sources.isEmpty()) {
            sources.add(TvInputSource("mock_hdmi_1", "HDMI 1 (Apple TV)", "HDMI"))
            sources.add(TvInputSource("mock_hdmi_2", "HDMI 2 (PlayStation 5)", "HDMI"))
            sources.add(TvInputSource("mock_hdmi_3", "HDMI 3 (Work PC)", "HDMI"))
            sources.add(TvInputSource("mock_av", "AV Input (Retro Console)", "AV"))
        }
        
        return sources
    }
}
