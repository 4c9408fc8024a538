/*
 * A queue entry counts as protected only when its private source equals "early_hook".
 */
package com.yy.myuko.shared.data.crash.local

internal data class QueueEntry(
    val name: String,
    val eventType: String?,
    private val source: String?,
) {
    val isProtected: Boolean get() = source == "early_hook"
}
