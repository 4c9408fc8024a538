package com.yy.myuko.generated

import com.yy.myuko.RoomBootInitializer
import com.yy.myuko.SentryBootInitializer
import com.yy.myuko.TelemetryBootInitializer
import com.yy.myuko.component.datastore.DataStoreAutoConfiguration
import com.yy.myuko.component.hotplug.HotplugAutoConfiguration
import com.yy.myuko.component.kermit.KermitExtender
import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.component.ktor.KtorAutoConfiguration
import com.yy.myuko.component.ktor.addressing.KtorAddressingAutoConfiguration
import com.yy.myuko.component.multiplatformsettings.MultiplatformSettingsAutoConfiguration

/**
 * The library boot initializers and auto configurations the app is built with, registered on the
 * DSL before any properties or modules.
 */
val appBootInitializer: KoinBootDSL.() -> Unit = {
    extenders(KermitExtender())
    autoConfigurations(
        KtorAutoConfiguration,
        KtorAddressingAutoConfiguration,
        DataStoreAutoConfiguration,
        HotplugAutoConfiguration,
        MultiplatformSettingsAutoConfiguration,
    )
    SentryBootInitializer()
    RoomBootInitializer()
    TelemetryBootInitializer()
}
