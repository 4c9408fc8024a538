package com.yy.myuko.shared.presentation.screen.episode.statemachine

import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty

/** Debug-only remote delay for the detail screen; always 0 in this build. */
internal fun detailRemoteDelayDebugMs(
    readProperty: () -> String? = { readNavReentryDebugProperty("") },
): Long = 0L
