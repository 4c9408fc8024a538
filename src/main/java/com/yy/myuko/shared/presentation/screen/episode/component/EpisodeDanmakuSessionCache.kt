package com.yy.myuko.shared.presentation.screen.episode.component

import com.yy.myuko.feature.danmaku.api.DanmakuCollection
import com.yy.myuko.feature.danmaku.api.DanmakuEvent
import com.yy.myuko.feature.danmaku.api.DanmakuSession
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import kotlinx.coroutines.flow.Flow

/**
 * What [EpisodeDanmakuPlayer] built from its last list: the list ([source]), its collection, the
 * session on it and that session's events, and the self-sent danmaku waiting to go to the host
 * directly.
 */
internal class EpisodeDanmakuSessionCache {
    var source: List<DanmakuUiModel>? = null
    var collection: DanmakuCollection? = null
    var session: DanmakuSession? = null
    var events: Flow<DanmakuEvent>? = null
    val directSend: MutableList<DanmakuUiModel> = ArrayList()
}
