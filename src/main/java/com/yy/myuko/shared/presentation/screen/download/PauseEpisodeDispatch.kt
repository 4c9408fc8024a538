/*
 * Logs the clicked part id and forwards it to the view model's pause use case, so an
 * EpisodeClicked action can be dispatched as one suspend call.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.downloadTraceLogger

internal class PauseEpisodeDispatch(
    private val model: CachingEpisodeDetailViewModel,
    private val action: CachingEpisodeDetailAction.EpisodeClicked,
) {
    suspend operator fun invoke() {
        downloadTraceLogger.d { "pause dispatch partId=${action.partId}" }
        model.pauseCachingEpisodeUseCase(action.partId)
    }
}
