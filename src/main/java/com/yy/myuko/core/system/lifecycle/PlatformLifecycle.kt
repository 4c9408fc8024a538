/*
 * Derives an app-wide lifecycle and the currently resumed host activity from the Application's
 * activity callbacks. ProcessLifecycle counts started and resumed activities, emitting ON_START or
 * ON_RESUME when a count leaves zero and ON_STOP or ON_PAUSE when it returns to zero. On resume of
 * an AppHostActivity it publishes that activity in ForegroundHostActivity and clears it when that
 * same instance pauses. installPlatformLifecycle has to run first, since it moves the registry out
 * of INITIALIZED and registers the callbacks.
 */
package com.yy.myuko.core.system.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.yy.myuko.core.shellapi.AppHostActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The host activity while it is resumed, null otherwise.
 */
object ForegroundHostActivity {
    internal val mutableCurrent = MutableStateFlow<AppHostActivity?>(null)

    val current: StateFlow<AppHostActivity?> = mutableCurrent.asStateFlow()
}

/**
 * Lifecycle of the whole process: started while any activity is started, resumed while any is
 * resumed. Fed by [installPlatformLifecycle].
 */
private object ProcessLifecycle : LifecycleOwner, Application.ActivityLifecycleCallbacks {
    /**
     * createUnsafe turns off the registry's main-thread check.
     */
    private val registry = LifecycleRegistry.createUnsafe(this)
    private var started = 0
    private var resumed = 0

    override val lifecycle: Lifecycle
        get() = registry

    fun create() {
        if (registry.currentState == Lifecycle.State.INITIALIZED) registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        // Only the first started activity emits ON_START: with A started and then B, the count
        // goes 1 then 2, so B emits nothing.
        if (++started == 1) registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is AppHostActivity) ForegroundHostActivity.mutableCurrent.value = activity
        if (++resumed == 1) registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onActivityPaused(activity: Activity) {
        // Clears the value only when the paused activity is the one published, so a pause of
        // another activity leaves it alone.
        if (ForegroundHostActivity.mutableCurrent.value === activity) ForegroundHostActivity.mutableCurrent.value = null
        if (resumed > 0 && --resumed == 0) registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onActivityStopped(activity: Activity) {
        if (started > 0 && --started == 0) registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}

/** The lifecycle of the whole app process. */
val platformLifecycleOwner: LifecycleOwner
    get() = ProcessLifecycle

/** Starts feeding [platformLifecycleOwner] and [ForegroundHostActivity]; call once at startup. */
fun installPlatformLifecycle(application: Application) {
    ProcessLifecycle.create()
    application.registerActivityLifecycleCallbacks(ProcessLifecycle)
}
