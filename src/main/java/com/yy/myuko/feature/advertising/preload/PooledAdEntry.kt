/*
 * Holds one pooled ad request and coordinates how its built resources are installed, how a failed
 * build is cleaned up and how they are released, even when these calls race. Building ends with
 * install or failBuild, and either one opens the buildCompleted latch. releaseAndAwait waits on
 * that latch, so it blocks until the build has ended. The released flag lets each path see that a
 * release has begun. The first failure, whether from the build or from the release, is kept and
 * rethrown to every caller of releaseAndAwait.
 */
package com.yy.myuko.feature.advertising.preload

import android.app.Activity

import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class PooledAdEntry<R : Any>(
    val request: R,
    activity: Activity,
) {
    val boundActivity: WeakReference<Activity> = WeakReference(activity)

    private val released = AtomicBoolean(false)
    private val resources = AtomicReference<PooledAdResources?>(null)
    private val buildCompleted = CountDownLatch(1)
    private val releaseStarted = AtomicBoolean(false)
    private val releaseCompleted = CountDownLatch(1)
    private val releaseFailure = AtomicReference<Throwable?>(null)

    val state: PreloadableAdState? get() = resources.get()?.state

    fun install(candidate: PooledAdResources): Boolean {
        // 仅在正常返回时标记构建完成
        var completed = false

        try {
            if (released.get()) {
                candidate.release()
                completed = true
                return false
            }
            // Resources can be installed only once, so a second install attempt throws here.
            if (!resources.compareAndSet(null, candidate)) {
                throw IllegalStateException("Pooled ad resources already installed.")
            }
            // A release may have started between the first check and the swap. The compare-and-set
            // back to null lets only one side release the candidate, either this call or
            // releaseAndAwait.
            if (released.get() && resources.compareAndSet(candidate, null)) {
                candidate.release()
            }
            completed = true
            return !released.get()
        } finally {
            if (completed) {
                buildCompleted.countDown()
            }
        }
    }

    fun failBuild(
        failure: Throwable,
        cleanupResources: PooledAdResources?,
        releaseUnpublishedState: (() -> Unit)?,
    ) {
        released.set(true)
        try {
            val installed = resources.getAndSet(null)
            when {
                installed != null -> installed.release()
                cleanupResources != null -> cleanupResources.release()
                releaseUnpublishedState != null -> releaseUnpublishedState()
                else -> Unit
            }
        } catch (cleanupFailure: Throwable) {
            addCleanupFailure(failure, cleanupFailure)
        } finally {
            // Only the first failure is kept, so a failed build makes each later releaseAndAwait
            // throw it.
            releaseFailure.compareAndSet(null, failure)
            buildCompleted.countDown()
        }
    }


    fun releaseAndAwait() {
        released.set(true)
        // Only the first caller does the release work. Every other caller skips to the
        // releaseCompleted wait.
        if (releaseStarted.compareAndSet(false, true)) {
            try {
                buildCompleted.await()
                resources.getAndSet(null)?.release()
            } catch (failure: Throwable) {
                releaseFailure.compareAndSet(null, failure)
            } finally {
                releaseCompleted.countDown()
            }
        }
        releaseCompleted.await()
        releaseFailure.get()?.let { throw it }
    }
}
