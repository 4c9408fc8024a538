/*
 * Wraps a lazily resolved post function: the first poke tries resolve once, and on failure it
 * warns and later pokes return silently. Each successful poke posts the same empty runnable and
 * logs whether posting threw.
 */
package com.yy.myuko.app

// Resolves the post function once, then posts a no-op runnable on each poke.
class BbaPoker(
    private val resolve: () -> (Runnable) -> Unit,
    private val info: (String) -> Unit,
    private val warn: (String) -> Unit,
) {
    private var resolved = false
    private var post: ((Runnable) -> Unit)? = null
    private val noop = Runnable {}

    fun poke(reason: String) {
        if (!resolved) {
            // Set before resolve runs, so a failing resolve is never retried.
            resolved = true
            runCatching { resolve() }
                .onFailure { warn("postCallback unavailable: $it") }
                .onSuccess { post = it }
        }
        val p = post ?: return
        val result = runCatching { p(noop) }
            .onFailure { warn("poke failed reason=$reason: $it") }
        info("poke reason=$reason ok=${result.isSuccess}")
    }
}
