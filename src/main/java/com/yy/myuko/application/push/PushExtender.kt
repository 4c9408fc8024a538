/*
 * At the running phase, the push manager gets a config chosen from the boot properties whose keys
 * start with "push."; if the chooser returns null, the disabled config is used instead.
 */
package com.yy.myuko.application.push

import android.content.Context
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import push.PushConfig
import push.PushManager

/** 推送：doRunning 时按 `push.*` 启动属性开关推送通道（未配置时关闭）。 */
class PushExtender : KoinLifecycleExtender {
    override fun doRunning(context: KoinBootContext) {
        // Without an Android Context in the container, the step returns early and the push manager
        // is never called.
        val appContext = context.koin.getOrNull<Context>() ?: return
        // Values become strings, and an empty selection becomes null, so the chooser receives null
        // rather than an empty map.
        val prefs = context.properties.filterKeys { it.startsWith("push.") }
            .mapValues { it.value.toString() }
            .takeIf { it.isNotEmpty() }
        PushManager.apply(appContext, PushConfig.choose(prefs, null) ?: PushConfig.Disabled)
    }
}
