package com.yy.myuko.app.tinker

/**
 * The default uncaught-exception handler that [wrapThirdPartyThreadGuardIfNeeded] installs: the known
 * third-party crashes ([shouldSwallowThirdPartyCrash]) go to [onSwallowed], every other one to the
 * handler it replaced.
 */
internal class ThirdPartyThreadGuardHandler(
  private val previous: Thread.UncaughtExceptionHandler?,
  private val onSwallowed: (Thread, Throwable) -> Unit,
) : Thread.UncaughtExceptionHandler {
  override fun uncaughtException(thread: Thread, throwable: Throwable) {
    if (shouldSwallowThirdPartyCrash(thread.name, throwable)) onSwallowed(thread, throwable)
    else previous?.uncaughtException(thread, throwable)
  }
}
