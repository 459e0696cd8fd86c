/*
 * Background modes the screen can show; names match TvInfo.backgroundType strings.
 */
package com.fenrovik.meettv.presentation

enum class BackgroundType {
    GRADIENT, IMAGE, VIDEO
}
