/*
 * Counts recorded classes as loaded or failed (null) and folds each loaded class's identity hash
 * into an order-dependent signature, which result() reports as a LoginPageClassPreload.
 */
package com.yy.myuko.shared.presentation.screen.auth

internal class LoginPageClassAccumulator {
    private var loaded = 0
    private var failed = 0
    private var signature = 0

    fun record(clazz: Class<*>?) {
        if (clazz == null) {
            failed += 1
            return
        }
        loaded += 1
        // Int overflow wraps silently, and recording A then B gives a different value than B then
        // A.
        signature = signature * 31 + System.identityHashCode(clazz)
        // Keep the signature non-zero once a class has been recorded.
        if (signature == 0) {
            signature = 1
        }
    }

    fun result(): LoginPageClassPreload {
        return LoginPageClassPreload(
            loadedCount = loaded,
            requestedCount = loaded + failed,
            failedCount = failed,
            signature = signature
        )
    }

    private companion object
}
