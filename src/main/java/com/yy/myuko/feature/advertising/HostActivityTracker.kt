package com.yy.myuko.feature.advertising

import android.app.Activity
import java.lang.ref.WeakReference

/** Told when the host activity is destroyed. */
fun interface ActivityDestroyedListener {
    fun onDestroyed(activity: Activity)
}

/** Told when the host activity is resumed or newly bound. */
fun interface ActivityResumedListener {
    fun onResumed(activity: Activity)
}

/**
 * 宿主 Activity 记录：[bindHost] 绑定宿主（弱引用），之后同一 [keyOf]（类名）的 Activity 恢复时
 * 接替为当前宿主，当前宿主销毁时清空。各方法返回 true 表示该事件属于宿主、监听者应被通知。
 */
internal class HostActivityTracker<T : Any>(private val keyOf: (T) -> String) {
    private var host: WeakReference<T>? = null
    private var hostKey: String? = null

    val current: T?
        @Synchronized get() = host?.get()

    /** Binds [activity] as the host; true when it was not the host already. */
    @Synchronized
    fun bindHost(activity: T): Boolean {
        hostKey = keyOf(activity)
        if (host?.get() === activity) return false
        host = WeakReference(activity)
        return true
    }

    /** A resume of an activity of the host's kind makes it the host; true in that case. */
    @Synchronized
    fun onActivityResumed(activity: T): Boolean {
        if (hostKey == null || keyOf(activity) != hostKey) return false
        host = WeakReference(activity)
        return true
    }

    /** Destroying the current host clears it; true in that case. */
    @Synchronized
    fun onActivityDestroyed(activity: T): Boolean {
        if (host?.get() !== activity) return false
        host = null
        return true
    }
}
