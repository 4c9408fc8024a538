package com.yy.myuko.shared.presentation.screen.episode.statemachine

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** A line switch after a stall hint waits at most this long in all, however long data keeps coming. */
internal val STALL_LINE_SWITCH_PROGRESS_HARD_CAP: Duration = 20_000L.milliseconds

/** Each time the target line still shows progress, the wait grows by this much. */
internal val STALL_LINE_SWITCH_PROGRESS_SLICE: Duration = 2_000L.milliseconds
