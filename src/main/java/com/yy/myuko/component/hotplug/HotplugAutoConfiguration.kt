/*
 * Builds the hotplug component's Koin module. The hotplug properties are decoded once, when the
 * auto configuration runs, outside any definition. A dedicated HttpClient is then declared under
 * its own qualifier. It reuses the Ktor component's Json for content negotiation, sets an optional
 * base URL and signs its requests with HotplugArc1Auth.
 */
package com.yy.myuko.component.hotplug

import com.yy.myuko.component.koin.configuration.KoinAutoConfiguration
import com.yy.myuko.component.koin.configuration.KoinBootQualifiers
import com.yy.myuko.component.koin.configuration.koinAutoConfiguration
import com.yy.myuko.component.koin.configuration.propertyInstance
import com.yy.myuko.component.ktor.PlatformHttpClient
import com.yy.myuko.component.ktor.ktorJsonQualifier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier._q

/**
 * 热更新组件。
 *
 * provides：
 * - [HotplugProperties]：hotplug.* 属性。
 * - [HttpClient]（qualifier = [hotplugHttpClientQualifier]）：以 hotplug.baseUrl 为基地址，
 *   用 appId / appSecret 做 ARC1 签名（[HotplugArc1Auth]）。
 */
val HotplugAutoConfiguration: KoinAutoConfiguration = koinAutoConfiguration("Hotplug") {
    // When no matching properties exist, or they fail to decode, propertyInstance gives null and
    // the defaults of HotplugProperties are used.
    val properties = propertyInstance<HotplugProperties>() ?: HotplugProperties()
    module {
        single<HotplugProperties> { properties }
        single<HttpClient>(KoinBootQualifiers.hotplugHttpClientQualifier) {
            // This is resolved only when the client is first created. The KtorJson definition must
            // be loaded by then, or get fails.
            val json = get<Json>(KoinBootQualifiers.ktorJsonQualifier)
            PlatformHttpClient {
                install(ContentNegotiation) { json(json) }
                // A blank baseUrl sets no default request, so hotplug requests must then carry
                // absolute URLs.
                if (properties.baseUrl.isNotBlank()) {
                    defaultRequest { url(properties.baseUrl) }
                }
                install(HotplugArc1Auth) {
                    appId = properties.appId
                    appSecret = properties.appSecret
                }
            }
        }
    }
}

/** Qualifier of the hotplug [HttpClient]: `"HotplugHttpClient"`. */
val KoinBootQualifiers.hotplugHttpClientQualifier: StringQualifier
    get() = _q("HotplugHttpClient")
