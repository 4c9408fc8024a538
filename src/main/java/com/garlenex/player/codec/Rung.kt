/*
 * Holds one quality rung: its path, label, resolution text and codec name.
 */
package com.garlenex.player.codec

data class Rung(
    val path: String,
    val label: String,
    val resolution: String,
    val codec: String,
)
