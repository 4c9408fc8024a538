package com.yy.myuko.application.advertising

import android.app.Application
import android.content.Context
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.feature.advertising.ActivityHolder

/**
 * 启动时把 [ActivityHolder] 的生命周期回调注册到 Application，使全屏广告 show 时能拿到宿主 Activity。
 * 宿主 Activity 在其 onCreate 时经回调绑定。
 */
class AdHostTrackingExtender : KoinLifecycleExtender {
    override fun doRunning(context: KoinBootContext) {
        val application = context.koin.getOrNull<Context>()?.applicationContext as? Application ?: return
        ActivityHolder.register(application, null)
    }
}
