/*
 * Keeps the latest automatic quality downgrade across episodes, plus a one-shot flag saying
 * whether the next start came from a line switch. Each of the three downgrade callbacks replaces
 * the record. A start at the pre-downgrade quality or a manual pick clears it.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/**
 * 清晰度自动降级的记忆（跨集）：最近一次降级（[current]），以及这次起播是否由换线带来。
 * 回到降级前的画质起播后记录清掉。
 */
internal class QualityAutoDowngradeMemory {
    @Volatile
    var current: QualityAutoDowngrade? = null
        private set

    @Volatile
    private var enteredByLineSwitch = false

    /** 请求的画质正是降级前的画质、起播的是降级后的画质：即仍停在降级档上。 */
    fun isBackOnDowngraded(requested: VideoQualityUi?, started: VideoQualityUi): Boolean {
        val record = current ?: return false
        // A null request is never back on the downgraded tier. Example: with a record from A to B,
        // requesting A and starting B gives true, while starting A gives false.
        return requested != null && requested.sameCodeAs(record.from) && started.sameCodeAs(record.to)
    }

    /** 起播了 [quality]：回到了降级前的画质时，降级记录作废。 */
    fun onPlaybackStarted(quality: VideoQualityUi) {
        // Starting at any other quality, the downgraded one included, leaves the record in place.
        if (current?.from?.sameCodeAs(quality) == true) current = null
    }

    /** 换线了：下一次起播由换线带来。 */
    fun onLineSwitch() {
        enteredByLineSwitch = true
    }

    /** 取走「这次起播由换线带来」的标记。 */
    fun takeEnteredByLineSwitch(): Boolean = enteredByLineSwitch.also { enteredByLineSwitch = false }

    /** 用户手选了画质：降级记录作废。 */
    fun onManualQualitySwitch() {
        current = null
    }

    /** 播放中因网络不佳从 [from] 降到了 [to]。 */
    fun onNetworkDowngrade(from: VideoQualityUi, to: VideoQualityUi) {
        // The retries count runs across all three kinds of downgrade: it starts at 1 with no
        // record, otherwise it is the previous count plus one.
        current = QualityAutoDowngrade(from, to, retries = (current?.retries ?: 0) + 1, network = true)
    }

    /** 播放中因本机播放吃力从 [from] 降到了 [to]。 */
    fun onAutoDowngrade(from: VideoQualityUi, to: VideoQualityUi) {
        current = QualityAutoDowngrade(from, to, retries = (current?.retries ?: 0) + 1)
    }

    /** 本集不提供 [from]，已按单集可用档位降到 [to]。 */
    fun onEpisodeFallback(from: VideoQualityUi, to: VideoQualityUi) {
        current = QualityAutoDowngrade(from, to, retries = (current?.retries ?: 0) + 1, episodeFallback = true)
    }
}
