/*
 * Runs blocking engine teardown actions on one lazily started background HandlerThread, so the
 * caller's thread does not wait for them. releaseAsync queues each action on that thread, where
 * actions run one at a time in posting order. Any Exception an action throws is logged and not
 * passed on. awaitReleaseFlush queues an empty marker behind those actions and suspends until the
 * marker runs, by which point every earlier action has finished.
 */
package com.garlenex.player.engine

import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 引擎异步释放执行器。
 *
 * 功能目的：
 * 将引擎的 release()/stop() 等阻塞操作从主线程移到后台线程执行，
 * 避免 ANR。任务在同一个后台 Handler 上按投递顺序执行。
 *
 * 安全性：
 * - 执行失败不影响主线程，异常会被记录
 */
object EngineReleaseExecutor {

    private const val TAG = "EngineRelease"

    /**
     * 异步释放 handler（单例，贯穿进程生命周期）。
     */
    private val handler by lazy {
        // The thread is never quit, so after first use its looper lives for the rest of the
        // process.
        val thread = HandlerThread(TAG)
        thread.start()
        Handler(thread.looper)
    }

    /**
     * 在后台线程异步释放引擎。
     *
     * @param engineName 引擎名称（仅用于日志）
     * @param action 实际的释放操作（在主线程中避免执行，移到此处）
     */
    fun releaseAsync(engineName: String, action: () -> Unit) {
        handler.post {
            try {
                val startTime = System.currentTimeMillis()
                action()
                val cost = System.currentTimeMillis() - startTime
                Log.i(TAG, "[$engineName] released asynchronously, cost: ${cost}ms")
            } catch (e: Exception) {
                // 释放失败不影响主线程，记录异常
                Log.e(TAG, "[$engineName] async release threw exception: ${e.message}", e)
            }
        }
    }

    /**
     * 等待后台线程中此前投递的释放任务全部执行完毕。
     */
    suspend fun awaitReleaseFlush() {
        suspendCancellableCoroutine<Unit> { continuation ->
            handler.post {
                continuation.resume(Unit)
            }
        }
    }
}
