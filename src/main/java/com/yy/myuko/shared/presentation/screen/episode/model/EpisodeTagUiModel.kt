/*
 * Holds a tag's name and a flag for whether it is navigable.
 */
package com.yy.myuko.shared.presentation.screen.episode.model

data class EpisodeTagUiModel(
  val name: String,
  val isNavigable: Boolean,
)
