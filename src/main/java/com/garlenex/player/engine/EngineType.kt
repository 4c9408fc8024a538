package com.garlenex.player.engine

/** Playback engines; AUTO lets the player choose. */
enum class EngineType {
    AUTO,
    MEDIA3,
    IJK,
    MAO,
}
