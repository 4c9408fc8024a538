package com.yy.myuko.shared.presentation.screen.main

object HomeWindowBackdrop {
  /**
   * A single slot, so a later register replaces the earlier provider.
   */
  private var provider: (() -> HomeWindowBackdropSpec?)? = null

  // Returns an unregister callback that only clears the provider if it is still the registered one.
  internal fun register(read: () -> HomeWindowBackdropSpec?): () -> Unit {
    provider = read
    return { if (provider === read) provider = null }
  }

  /**
   * Returns null when nothing is registered, and calls the provider on every read.
   */
  fun current(): HomeWindowBackdropSpec? = provider?.invoke()
}
