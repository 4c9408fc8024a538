/*
 * Loads the app's native libraries once, on the main thread: two optional libraries whose absence
 * is only logged, then the player libraries through IjkMediaPlayer. A single atomic flag guards
 * entry, and mediaLibLoaded records the outcome of the optional media library for other code to
 * read.
 */
package com.garlenex.player.internal

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Native 库加载管理器
 *
 * 加载顺序：
 * 1. libzhuque_drm.so — P2P 引擎 + 解密（可选）
 * 2. libzhuque_media.so（可选）
 * 3. libijkplayer.so / libijksdl.so — 由 IjkMediaPlayer.loadLibrariesOnce 加载
 *
 * 所有加载都在主线程执行。
 */
object GarlenexNativeLoader {

    private const val TAG = "GarlenexNativeLoader"

    private val isLoaded = AtomicBoolean(false)
    
    // 记录可选的 media 库是否加载成功，尚未尝试加载时为 null
    @Volatile internal var mediaLibLoaded: Boolean? = null
        private set

    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    /**
     * 显式加载 Native 库。
     * 线程安全，幂等；在主线程调用时同步加载，否则投递到主线程执行。
     */
    fun loadLibraries() {
        // The flag is set before loading starts, so a second caller returns at once, even while a
        // load is still in progress; only the outer catch clears it again, which lets a later call
        // retry.
        if (!isLoaded.compareAndSet(false, true)) return

        val task = Runnable {
            try {
                Log.i(TAG, "Loading native libraries explicitly (Lock-Free MainThread Wrapper)...")

                // P2P / 解密
                try {
                    System.loadLibrary("garlenex_drm")
                } catch (e: UnsatisfiedLinkError) {
                    Log.w(TAG, "garlenex_drm not available, P2P and native decryption gracefully skipped.")
                }

                // 可选：garlenex_media
                try {
                    System.loadLibrary("garlenex_media")
                    // Written from the main thread; @Volatile lets other threads see it, and it
                    // stays null until the task has actually run.
                    mediaLibLoaded = true
                } catch (e: UnsatisfiedLinkError) {
                    mediaLibLoaded = false
                    Log.w(TAG, "garlenex_media not available, image-vod decode will be unavailable.")
                }

                // IJK Media Player
                IjkMediaPlayer.loadLibrariesOnce(null)

                Log.i(TAG, "Native libraries loaded safely and without classloader blockage")
            } catch (e: Throwable) {
                Log.e(TAG, "Critical failure loading native libraries", e)
                isLoaded.set(false)
            }
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
            return
        }
        // Off the main thread the call returns before any library has been loaded.
        mainHandler.post(task)
    }
}
