package com.yy.myuko

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.component.sentry.SentryExtender

/**
 * Sentry BootInitializer —— 向 [KoinBootDSL] 追加一个 [SentryExtender]。
 * Sentry 不注册 autoConfigurations，只追加 extender。
 */
val SentryBootInitializer: KoinBootDSL.() -> Unit = {
  extenders(SentryExtender())
}
