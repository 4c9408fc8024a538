package com.yy.myuko.business

import com.yy.myuko.business.hotplug.di.HotplugModule
import com.yy.myuko.component.koin.KoinBootDSL

/**
 * Hotplug BootInitializer —— 向 [KoinBootDSL] 注册 [HotplugModule]。
 *
 * 与根目录的 BootInitializer 同形。
 */
val hotplugBootInitializer: KoinBootDSL.() -> Unit = {
    modules(HotplugModule)
}
