package com.yy.myuko.shared.presentation.ad

/**
 * 广告宿主方向锁：lock() 加锁，返回的函数用于释放。
 */
interface AdHostOrientationLock {
    /**
     * Each call returns its own release function, and callers should invoke the one they got.
     */
    fun lock(): () -> Unit

    companion object {
        val noop: AdHostOrientationLock = object : AdHostOrientationLock {
            // Noop never locks, so its release does nothing and may be called any number of
            // times.
            override fun lock(): () -> Unit = {}
        }
    }
}
