package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.carriedPlayerSettings

/** The speed the settings panel marks as chosen: the one [playback] plays at, or carries on with. */
fun settingsPanelPlaybackSpeed(playback: PlaybackState): Float = carriedPlayerSettings(playback).first
