/*
 * Holds a quality option list and an index into it as one value.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel

data class PlaybackQualityBeforeSwitch(
    val qualityOptions: List<QualityOptionUiModel>,
    val selectedQualityIndex: Int,
)
