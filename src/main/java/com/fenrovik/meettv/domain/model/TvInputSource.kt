/*
 * One selectable entry in the TV's input or menu list.
 */
package com.fenrovik.meettv.domain.model

data class TvInputSource(
    val id: String,
    val name: String,
    val type: String,
    val isPhysical: Boolean = false
)
