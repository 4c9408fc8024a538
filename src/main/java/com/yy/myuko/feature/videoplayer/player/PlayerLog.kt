package com.yy.myuko.feature.videoplayer.player

import co.touchlab.kermit.Logger

/** Loggers of the player classes, tagged by class name ("Player" when it has none). */
internal object PlayerLog {
    fun logger(tag: String?): Logger = Logger.withTag(tag?.takeIf { it.isNotBlank() } ?: "Player")
}
