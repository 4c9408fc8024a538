/*
 * Keeps a version counter per video id, bumped and cleared by id and read back as 0 when absent,
 * holding at most 32 ids. Every change goes through CrossThreadUiValue.update on a fresh map.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.danmaku.CrossThreadUiValue

/**
 * 按视频记录「入场首帧已落地」的单调版本号，可跨线程读写。
 */
object EnterFirstFrameLanded {
    private val versions = CrossThreadUiValue<Map<String, Int>>(emptyMap())

    /** 递增该视频的版本号；表已满 32 项且该视频不在表中时，先移除最早加入的一项。 */
    fun bump(videoId: String) {
        versions.update { current ->
            val next = LinkedHashMap(current)
            if (next.size >= 32 && !next.containsKey(videoId))
                // The copy keeps insertion order, so the first key is the oldest id; bumping an
                // existing id keeps its place.
                next.keys.firstOrNull()?.let(next::remove)
            next[videoId] = (current[videoId] ?: 0) + 1
            next
        }
    }

    /** 移除该视频的版本号。 */
    fun clear(videoId: String) {
        versions.update { current ->
            if (videoId in current) current - videoId else current
        }
    }

    fun version(videoId: String): Int = versions.value[videoId] ?: 0
}
