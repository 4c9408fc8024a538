/*
 * Describes a play catalog load for the episode screen as one of four states: Idle, Loading for a
 * video and player code, Success with a catalog and active player code, or Error with a message.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel

sealed interface PlayCatalogState {
    data object Idle : PlayCatalogState

    /**
     * Lets callers read a catalog from Loading or Success without matching each case; it can be
     * null only in Loading.
     */
    sealed interface HasCatalog : PlayCatalogState {
        val catalog: PlayCatalogUiModel?
    }

    /**
     * Every field after availablePlayerCodes has a default, so a Loading needs only the video id
     * and player codes; autoLineSwitchReason defaults to "codec".
     */
    data class Loading(
        val videoId: String,
        val loadingPlayerCode: String,
        val availablePlayerCodes: List<String>,
        override val catalog: PlayCatalogUiModel? = null,
        val previousActivePlayerCode: String? = null,
        val previousPlayersReleased: Boolean = false,
        val rememberPlayerSelection: Boolean = false,
        val resumePositionMs: Long? = null,
        val autoLineSwitch: Boolean = false,
        val autoLineSwitchReason: String = "codec",
        val strictEpisode: Boolean = false,
        val switchedTip: String? = null,
        val historyLookupSelection: EpisodeSelection? = null,
        val retainedCatalog: PlayCatalogUiModel? = null,
        val retainedActivePlayerCode: String? = null,
        val retainedEpisodeNum: Int? = null,
    ) : HasCatalog

    data class Success(
        override val catalog: PlayCatalogUiModel,
        val activePlayerCode: String,
    ) : HasCatalog

    data class Error(
        val videoId: String,
        val message: String,
        val isNoContent: Boolean = false,
    ) : PlayCatalogState
}
