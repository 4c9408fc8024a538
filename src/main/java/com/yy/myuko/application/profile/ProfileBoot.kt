package com.yy.myuko.application.profile

import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.component.koin.KoinLifecycleExtender

/**
 * Properties of the running profile: a run may set any boot property the build declares
 * ("ktor.client.request.url", "addressing.appId", "mmtls.enabled", "api.*" ...) with a JVM system
 * property of the same key. They are laid over the collected properties when they are loaded, so
 * they win over the build's values.
 */
fun KoinBootDSL.profileProperties(): Unit = extenders(ProfilePropertiesExtender)

private object ProfilePropertiesExtender : KoinLifecycleExtender {
    override fun doPropertiesLoading(context: KoinBootContext) {
        val properties = context.properties.properties
        properties.keys.toList().forEach { key -> System.getProperty(key)?.let { properties[key] = it } }
    }
}

/** Library modules of the running profile; the build's profile adds none beyond the app modules. */
fun KoinBootDSL.profileModules(): Unit = modules()
