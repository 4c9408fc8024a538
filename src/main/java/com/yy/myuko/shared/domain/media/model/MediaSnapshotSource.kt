/*
 * Orders snapshot sources by rank: play history 0, legacy 1, detail 2.
 */
package com.yy.myuko.shared.domain.media.model

/**
 * 媒体库快照的来源。[rank] 高的来源可以覆盖低的：详情页拉到的比旧版下载导入的可信，播放记录只带标题与封面。
 */
enum class MediaSnapshotSource(val rank: Int) {
    PLAY_HISTORY(0),
    LEGACY(1),
    DETAIL(2),
}
