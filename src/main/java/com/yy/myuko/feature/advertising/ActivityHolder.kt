/*
 * Keeps one process-wide record of the host Activity that fullscreen ads need, fed both by
 * Application lifecycle callbacks and by direct binding. register installs the callbacks once per
 * Application and can bind a host straight away. Creating an AppHostActivity also binds it. Resume
 * and destroy events pass through the tracker, and listeners are notified only when the tracker
 * returns true, so they do not see every raw lifecycle event.
 */
package com.yy.myuko.feature.advertising

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.yy.myuko.core.shellapi.AppHostActivity
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 全屏广告 show 时需要一个 [Activity]：在 Application 上注册 lifecycle 回调，记录当前宿主
 * Activity，并在宿主 resumed / destroyed 时通知已注册的监听者。
 */
object ActivityHolder {
    /**
     * Application that currently owns the callbacks; it is read and written only inside the
     * synchronized block, so switching Application unregisters the callbacks from the previous one
     * first.
     */
    private var callbacksApplication: Application? = null

    /** 宿主 Activity 的生命周期记录，按 Activity 类名区分。 */
    private val hostActivityTracker = HostActivityTracker<Activity> { it.javaClass.name }
    /**
     * Copy-on-write sets let listeners be added from any thread while callbacks iterate them;
     * adding an equal listener twice keeps one entry.
     */
    private val destroyListeners = CopyOnWriteArraySet<ActivityDestroyedListener>()
    private val resumedListeners = CopyOnWriteArraySet<ActivityResumedListener>()

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Hosts created after registration are bound here, so they need no explicit
            // bindHostActivity call.
            if (activity is AppHostActivity) bindHostActivity(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            // Runs for every started Activity, not only host activities.
            FullscreenAdSafeArea.install(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            if (hostActivityTracker.onActivityResumed(activity)) {
                resumedListeners.forEach { it.onResumed(activity) }
            }
        }

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivityStopped(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) {
            if (hostActivityTracker.onActivityDestroyed(activity)) {
                destroyListeners.forEach { it.onDestroyed(activity) }
            }
        }
    }

    /**
     * 幂等注册 [application] 级回调；传入 [activity] 时同时把它绑定为宿主。
     */
    fun register(application: Application, activity: Activity?) {
        ensureCallbacksRegistered(application)
        if (activity != null) bindHostActivity(activity)
    }

    /** 当前绑定的宿主 Activity；尚未绑定时为 null。 */
    val current: Activity?
        get() = hostActivityTracker.current

    /** 确保 Activity lifecycle callbacks 只注册到当前 Application 一次；换 Application 时先从旧的注销。 */
    private fun ensureCallbacksRegistered(app: Application) {
        synchronized(this) {
            val registered = callbacksApplication
            // Identity check: repeat calls with the same Application do nothing, which makes
            // register idempotent; a different Application takes over the single shared callbacks
            // object.
            if (registered !== app) {
                registered?.unregisterActivityLifecycleCallbacks(callbacks)
                app.registerActivityLifecycleCallbacks(callbacks)
                callbacksApplication = app
            }
        }
    }

    fun addDestroyListener(listener: ActivityDestroyedListener) {
        destroyListeners += listener
    }

    fun addResumedListener(listener: ActivityResumedListener) {
        resumedListeners += listener
    }

    /**
     * A binding the tracker accepts is reported to resumed listeners at once, so they do not wait
     * for the next resume.
     */
    fun bindHostActivity(activity: Activity) {
        if (hostActivityTracker.bindHost(activity)) {
            resumedListeners.forEach { it.onResumed(activity) }
        }
    }
}
