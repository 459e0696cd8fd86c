/*
 * Immutable snapshot of one TV's configuration as the repository supplies it; the backgroundType
 * string must exactly match a BackgroundType constant name.
 */
package com.fenrovik.meettv.domain.model

data class TvInfo(
    val id: String,
    val roomName: String,
    val ipAddress: String,
    val businessName: String = "",
    val motivationalQuote: String = "",
    val backgroundType: String = "IMAGE", // "IMAGE", "VIDEO", "GRADIENT"
    val mediaUrl: String? = null,
    val isPremium: Boolean = false,
    val isCastEnabled: Boolean = true,
    val isMiracastEnabled: Boolean = true,
    val isAirPlayEnabled: Boolean = true
)
