/*
 * Suspends until the next frame is delivered, then records a trace mark naming the given page.
 */
package com.yy.myuko.shared.presentation.screen.main

import androidx.compose.runtime.withFrameNanos
import com.yy.myuko.shared.presentation.navigation.NavReentryTrace

private suspend fun markTabPageNextFrame(
  trace: NavReentryTrace,
  page: MainPage,
) {
  withFrameNanos { _ -> }
  trace.mark("tab_page_next_frame", "page=${page.name}")
}
