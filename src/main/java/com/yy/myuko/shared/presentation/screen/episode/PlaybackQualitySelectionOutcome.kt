/*
 * Models every result a quality-selection request can end in, and each variant carries back the
 * request it answers. Success holds the new playable, its index, label and option list, plus an
 * optional resume position, soft-switch data and charge data. The other variants report an error,
 * an ad or login gate, a VIP gate, or an empty playable.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.playback.model.ResolveChargeInfo
import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel

sealed interface PlaybackQualitySelectionOutcome {
    val request: PlaybackQualitySelectionRequest

    data class Success(
        override val request: PlaybackQualitySelectionRequest,
        val newPlayable: Playable,
        val newQualityIndex: Int,
        val qualityLabel: String,
        val qualityOptions: List<QualityOptionUiModel>,
        val resolvedRemotely: Boolean,
        val resumeAt: Long? = null,
        val resumePaused: Boolean = false,
        val softSwitch: PlaybackQualitySoftSwitch? = null,
        val charge: ResolveChargeInfo? = null,
    ) : PlaybackQualitySelectionOutcome

    data class Failure(
        override val request: PlaybackQualitySelectionRequest,
        val message: String,
    ) : PlaybackQualitySelectionOutcome

    data class AdRequired(
        override val request: PlaybackQualitySelectionRequest,
        val resumeAt: Long? = null,
        val resumePaused: Boolean = false,
    ) : PlaybackQualitySelectionOutcome {
        /**
         * Because this flag is declared in the class body, it is left out of equals, hashCode,
         * copy and toString, and being private it is hidden from callers.
         */
        private val resolvedRemotely: Boolean = true
    }

    data class LoginRequired(
        override val request: PlaybackQualitySelectionRequest,
        val retry: PlaybackLoginRetry,
    ) : PlaybackQualitySelectionOutcome {
        private val resolvedRemotely: Boolean = true
    }

    data class VipRequired(
        override val request: PlaybackQualitySelectionRequest,
        val resolvedRemotely: Boolean,
    ) : PlaybackQualitySelectionOutcome

    data class EmptyPlayable(
        override val request: PlaybackQualitySelectionRequest,
        val message: String,
        val toast: String? = null,
        val keepServerMessage: Boolean = false,
    ) : PlaybackQualitySelectionOutcome {
        private val resolvedRemotely: Boolean = true
    }
}
