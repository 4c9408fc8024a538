package com.yy.myuko.shared.presentation.screen.episode.statemachine

import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction

/**
 * The stale bar stands over local or snapshot data shown while the remote detail is unavailable.
 * A click reloads the page through RetryLoad; offline it only shows the same tip as a pull
 * refresh, since a reload could not reach the remote detail.
 */
internal fun onStaleBarRefreshClicked(
    isOnline: () -> Boolean,
    showToast: (String) -> Unit,
    dispatchAction: (EpisodeAction) -> Unit,
) {
    if (!isOnline()) {
        showToast("无法连接至异次元世界~")
        return
    }
    dispatchAction(EpisodeAction.RetryLoad)
}
