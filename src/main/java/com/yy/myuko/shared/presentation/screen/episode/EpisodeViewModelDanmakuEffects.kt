/*
 * Carries out the danmaku state machine's effects against the current episode's render host, the
 * danmaku config use cases and the page toaster. Host effects look up the host again on each call,
 * so they do nothing while no episode is selected. Saving changes and refreshing blocked words run
 * in the background.
 */
package com.yy.myuko.shared.presentation.screen.episode

import androidx.lifecycle.viewModelScope
import com.yy.myuko.core.system.launchInBackground
import com.yy.myuko.feature.danmaku.ui.DanmakuHostState
import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost
import com.yy.myuko.shared.domain.danmaku.usecase.SyncDanmakuConfigUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.UpdateDanmakuConfigUseCase
import com.yy.myuko.shared.presentation.screen.episode.mapper.toMessage
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuEffect
import kotlinx.coroutines.launch

/** The danmaku host of the episode the page plays; null before an episode is chosen. */
private fun EpisodeViewModel.currentDanmakuHost(): DanmakuRenderHost? {
    // Only an Active state with a selection has a host; any other state returns null.
    val selection = (state.value as? EpisodeState.Active)?.playback?.selection ?: return null
    return danmakuHostPool.hostFor(EpisodeViewModel.episodeTag(selection.episodeName, selection.episodeNum))
}

/** Carries out what the danmaku machine asks of the page: the current episode's host, the saved settings and the tips. */
internal fun EpisodeViewModel.onDanmakuEffect(effect: DanmakuEffect) {
    // ApplyConfig takes effect only when the host is a DanmakuHostState; other host types ignore
    // the config.
    when (effect) {
        is DanmakuEffect.ApplyConfig -> (currentDanmakuHost() as? DanmakuHostState)?.config = effect.config
        is DanmakuEffect.PersistMutation -> launchInBackground {
            // When Koin has no such use case, the mutation is not saved.
            getKoin().getOrNull<UpdateDanmakuConfigUseCase>()?.invoke(effect.mutation)
        }
        // clear runs in a coroutine on viewModelScope, so this effect returns without waiting for
        // it.
        DanmakuEffect.ClearDanmakuHost -> currentDanmakuHost()?.let { host -> viewModelScope.launch { host.clear() } }
        is DanmakuEffect.PauseDanmakuHost -> currentDanmakuHost()?.setPaused(effect.paused)
        is DanmakuEffect.RemoveDanmakuFromHost -> currentDanmakuHost()?.removeDanmakuById(effect.danmakuId)
        DanmakuEffect.RefreshBlockedWords -> launchInBackground {
            getKoin().getOrNull<SyncDanmakuConfigUseCase>()?.invoke(true)
        }
        is DanmakuEffect.ShowBlockedWordAdded -> pageToaster.show("已添加屏蔽词")
        is DanmakuEffect.ShowBlockedWordsError -> pageToaster.show(effect.error.toMessage())
    }
}
