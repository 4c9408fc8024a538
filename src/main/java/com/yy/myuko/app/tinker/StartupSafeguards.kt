package com.yy.myuko.app.tinker

@Volatile private var thirdPartyThreadGuardInstalled = false

private val thirdPartyThreadGuardLock = Any()

const val AEGON_SIGNAL_CLASS_PREFIX = "aegon.chrome.net.AndroidCellularSignalStrength"

const val AEGON_SIGNAL_THREAD_NAME = "AndroidCellularSignalStrength"

const val OKHTTP_CLASS_PREFIX = "okhttp3."

const val OKHTTP_THREAD_NAME_PREFIX = "OkHttp"

private fun isAegonSignalNpe(threadName: String, throwable: Throwable): Boolean {
  if (threadName != AEGON_SIGNAL_THREAD_NAME) return false
  if (throwable !is NullPointerException) return false
  // Only the top frame counts, and an empty stack trace never matches.
  val top = throwable.stackTrace.firstOrNull() ?: return false
  return top.className.startsWith(AEGON_SIGNAL_CLASS_PREFIX)
}

private fun isOkHttpNoNetworkPermission(threadName: String, throwable: Throwable): Boolean {
  if (!threadName.startsWith(OKHTTP_THREAD_NAME_PREFIX)) return false
  if (throwable !is SecurityException) return false
  return throwable.stackTrace.any { it.className.startsWith(OKHTTP_CLASS_PREFIX) }
}

/**
 * Swallows only two known third-party crashes: an NPE thrown directly from the Aegon signal class
 * on its named thread, or a SecurityException with any okhttp3 frame on an OkHttp-prefixed thread.
 */
fun shouldSwallowThirdPartyCrash(threadName: String, throwable: Throwable): Boolean =
  isAegonSignalNpe(threadName, throwable) || isOkHttpNoNetworkPermission(threadName, throwable)

// Installs the guard as the default handler unless it is already on top; reports a re-wrap when
// another handler replaced it after an earlier install.
fun wrapThirdPartyThreadGuardIfNeeded(
  onSwallowed: (Thread, Throwable) -> Unit,
  onRewrapped: (Thread.UncaughtExceptionHandler) -> Unit = {},
): Boolean =
  synchronized(thirdPartyThreadGuardLock) {
    val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
    // Returns false when the guard is already on top, so repeated calls never nest one guard
    // inside another.
    if (currentHandler is ThirdPartyThreadGuardHandler) return@synchronized false
    Thread.setDefaultUncaughtExceptionHandler(
      ThirdPartyThreadGuardHandler(currentHandler, onSwallowed),
    )
    if (thirdPartyThreadGuardInstalled) onRewrapped(currentHandler)
    thirdPartyThreadGuardInstalled = true
    true
  }

/** Process-wide safeguards that [AppLike] installs during start. */
object StartupSafeguards {
  private val log = com.yy.myuko.core.platform.logger("StartupSafeguards")

  /** Wraps the default proxy selector so failing proxies fall back to a direct connection. */
  fun installSafeProxySelector() {
    runCatching {
      val current = java.net.ProxySelector.getDefault()
      if (current !is FallbackProxySelector) java.net.ProxySelector.setDefault(FallbackProxySelector(current))
    }.onFailure { log.w { "installSafeProxySelector failed: $it" } }
  }

  /** The guard before anything else installs a handler. */
  fun installThirdPartyThreadGuardEarly() {
    wrapThirdPartyThreadGuardIfNeeded(onSwallowed = ::logSwallowed)
  }

  /** Puts the guard back on top once later code (crash reporting) installed its own handler. */
  fun installThirdPartyThreadGuard(application: android.app.Application) {
    wrapThirdPartyThreadGuardIfNeeded(
      onSwallowed = ::logSwallowed,
      onRewrapped = { replaced -> log.i { "third-party thread guard re-wrapped over ${replaced::class.java.name} in ${application.packageName}" } },
    )
  }

  private fun logSwallowed(thread: Thread, throwable: Throwable) {
    log.w { "third-party crash swallowed thread=${thread.name} error=${throwable::class.java.name}" }
  }
}
