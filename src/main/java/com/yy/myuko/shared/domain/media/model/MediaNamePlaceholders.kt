/*
 * Builds placeholder display names for episodes and players from their identifiers.
 */
package com.yy.myuko.shared.domain.media.model

/** 播放 UI 占位文案 */
object MediaNamePlaceholders {
    fun episodeName(episodeNum: Int): String = "\u7b2c${episodeNum}\u96c6"

    /**
     * The player code is returned unchanged as its name.
     */
    fun playerName(playerCode: String): String = playerCode
}
