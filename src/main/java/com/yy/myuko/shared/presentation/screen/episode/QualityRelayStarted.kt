package com.yy.myuko.shared.presentation.screen.episode

/** A relay step that came through (standby caught up, landed or started); the relay goes on. */
internal object QualityRelayStarted
