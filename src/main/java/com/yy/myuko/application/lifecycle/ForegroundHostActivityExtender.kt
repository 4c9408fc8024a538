package com.yy.myuko.application.lifecycle

import android.app.Application
import android.content.Context
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.system.lifecycle.installPlatformLifecycle

/**
 * Starts feeding the process lifecycle (`platformLifecycleOwner`) and the resumed host activity
 * (`ForegroundHostActivity`) from the Application's activity callbacks, before anything runs
 * that waits for the foreground.
 */
class ForegroundHostActivityExtender : KoinLifecycleExtender {
    override fun doStarting(context: KoinBootContext) {
        val application = context.koin.getOrNull<Context>()?.applicationContext as? Application ?: return
        installPlatformLifecycle(application)
    }
}
