package com.yy.myuko.shared.domain.download

/**
 * Registers and unregisters a network callback without letting the system's exceptions through;
 * a failure goes to [onFailure] with its phase ("注册" or "注销").
 */
internal class SafeNetworkCallbackRegistration(
    private val onFailure: (phase: String, thrown: Throwable) -> Unit,
) {
    @Volatile
    private var registered = false

    /** True when [register] ran without throwing. */
    fun register(register: () -> Unit): Boolean {
        registered = runCatching(register).onFailure { onFailure("注册", it) }.isSuccess
        return registered
    }

    /** Runs [unregister] only after a successful registration, at most once. */
    fun unregister(unregister: () -> Unit) {
        if (!registered) return
        registered = false
        runCatching(unregister).onFailure { onFailure("注销", it) }
    }
}
