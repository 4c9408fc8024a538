/*
 * Defines the two events a danmaku stream carries: a single addition with its priority, lag behind
 * the playhead and playback speed, or a full replacement list anchored at a play time.
 */
package com.yy.myuko.feature.danmaku.api

sealed class DanmakuEvent {
    /**
     * Has no equals override, so two Add events are equal only when they are the same instance.
     */
    class Add(
        val danmaku: DanmakuInfo,
        val priority: Int,
        /** 入队时弹幕距播放指针的滞后毫秒。 */
        val lateMillis: Long,
        val playbackSpeed: Float,
    ) : DanmakuEvent()

    class Repopulate(
        val list: List<DanmakuInfo>,
        val playTimeMillis: Long,
        val playbackSpeed: Float = 1f,
    ) : DanmakuEvent() {
        /**
         * The speed is compared with compareTo, so NaN equals NaN and 0f differs from -0f, which
         * matches the Float hash used in hashCode.
         */
        override fun equals(other: Any?): Boolean =
            this === other || (other is Repopulate && list == other.list &&
                playTimeMillis == other.playTimeMillis && playbackSpeed.compareTo(other.playbackSpeed) == 0)

        override fun hashCode(): Int = (list.hashCode() * 31 +
            playTimeMillis.hashCode()) * 31 + playbackSpeed.hashCode()

        override fun toString(): String =
            "Repopulate(list=$list, playTimeMillis=$playTimeMillis, playbackSpeed=$playbackSpeed)"
    }
}
