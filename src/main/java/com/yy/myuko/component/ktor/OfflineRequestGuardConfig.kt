package com.yy.myuko.component.ktor

/**
 * The default probe always reports online, so nothing is rejected unless isOnline is set.
 */
class OfflineRequestGuardConfig {
    /**
     * Returns whether the app currently thinks the network is usable.
     *
     * If this probe reports offline, the request is rejected with
     * [OfflineRequestException] before it is sent.
     */
    var isOnline: () -> Boolean = { true }
}
