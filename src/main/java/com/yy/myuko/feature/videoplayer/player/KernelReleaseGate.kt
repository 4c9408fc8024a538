package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Orders kernel reads against the kernel's release: reads run under a shared lock and are skipped
 * (null) once the kernel is released; [release] waits for running reads and runs alone.
 */
internal class KernelReleaseGate {
    private val lock = ReentrantReadWriteLock()

    @Volatile
    var released: Boolean = false
        private set

    /** Runs [block] unless the kernel is released; null when released. */
    fun <T> read(block: () -> T): T? = lock.read {
        if (released) null else block()
    }

    /** Runs [block] (the kernel's release) once, after running reads finish; later reads get null. */
    fun release(block: () -> Unit) {
        lock.write {
            if (released) return
            try {
                block()
            } finally {
                released = true
            }
        }
    }
}
