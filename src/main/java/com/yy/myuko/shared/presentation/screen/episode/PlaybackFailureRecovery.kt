package com.yy.myuko.shared.presentation.screen.episode

/** What follows a failed cloud VOD playback: wait for the network, go on from the remote address, or report the error. */
internal enum class CloudVodFailureRecovery { AwaitNetwork, FallbackToRemote, ReportError }

/** What follows a failed local playback: go on online, or report the error. */
internal enum class LocalPlaybackFailureRecovery { SwitchOnline, ReportError }
