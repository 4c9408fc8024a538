/*
 * Delegates tab transition frame tracing with a page-name label, the compose start time and a
 * fixed 450L.
 */
package com.yy.myuko.shared.presentation.screen.main

import com.yy.myuko.shared.presentation.navigation.NavReentryTrace

private suspend fun traceTabPageFrames(
  trace: NavReentryTrace,
  page: MainPage,
  composeStartMillis: Long,
) {
  traceTabTransitionFrames(
    trace,
    "page=${page.name}",
    composeStartMillis,
    450L,
  )
}
