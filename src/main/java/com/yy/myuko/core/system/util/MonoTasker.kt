package com.yy.myuko.core.system.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs at most one task at a time in [scope]: launching a task cancels the one before it.
 */
class MonoTasker(private val scope: CoroutineScope) {
    private var job: Job? = null

    val isRunning: Boolean
        get() = job?.isActive == true

    fun launch(block: suspend CoroutineScope.() -> Unit): Job {
        job?.cancel()
        return scope.launch(block = block).also { job = it }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }
}
