/*
 * Ktor plugin that sends API calls over the Garlenex loopback transport when the config selects it
 * and a transport is present; every other call goes out over plain HTTP unchanged.
 */
package com.yy.myuko.shared.data.network.garlenex

import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.encodedPath
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.InternalAPI
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.coroutineScope
import org.koin.dsl.module

/** The Garlenex loopback carrier: one request to the native library and its answer. */
fun interface GarlenexHttpTransport {
    /**
     * Suspends until the native side answers. The plugin does not catch a failure here, so it
     * reaches the caller of the request.
     */
    suspend fun execute(request: GarlenexNativeHttpRequest): GarlenexNativeHttpResponse
}

/**
 * Filled in when the plugin is installed. An unset controller or transport keeps every call on
 * plain HTTP.
 */
class GarlenexTransportPluginConfig {
    var configController: GarlenexTransportConfigController? = null
    var secureTransport: GarlenexHttpTransport? = null
    var bypassPolicy: GarlenexBypassPolicy = GarlenexBypassPolicy()
}

@OptIn(InternalAPI::class)
val garlenexTransportPlugin = createClientPlugin("GarlenexTransport", ::GarlenexTransportPluginConfig) {
    val controller = pluginConfig.configController
    val transport = pluginConfig.secureTransport
    val bypassPolicy = pluginConfig.bypassPolicy
    on(Send) { request ->
        if (transport == null || controller?.mode != GarlenexHttpMode.Garlenex || bypassPolicy.shouldBypass(request)) {
            return@on proceed(request)
        }
        val content = request.body as? OutgoingContent
        // Only byte-array and read-channel bodies are copied, and a read-channel body is read
        // fully into memory. Any other body kind goes out as an empty body.
        val body = when (content) {
            is OutgoingContent.ByteArrayContent -> content.bytes()
            is OutgoingContent.ReadChannelContent -> content.readFrom().toByteArray()
            else -> ByteArray(0)
        }
        // The URL is built once so its path and query can be taken in their encoded form, together
        // with whether a bare trailing '?' is present.
        val url = request.url.build()
        // Headers pass through the header policy, and the body's content type is handed over
        // separately because it lives on the content, not in the request headers.
        val nativeRequest = GarlenexNativeHttpRequest(
            method = request.method.value,
            path = url.encodedPath,
            query = url.encodedQuery,
            trailingQuery = url.trailingQuery,
            headers = GarlenexHeaderPolicy.filter(request, content?.contentType?.toString()),
            body = body,
        )
        // The time is stamped before the native call, so the request time covers the whole round
        // trip.
        val requestTime = GMTDate()
        val response = transport.execute(nativeRequest)
        val requestData = request.build()
        // The call context joins the request's execution context with this coroutine's context,
        // which ties the response to the send coroutine.
        coroutineScope {
            HttpClientCall(
                client,
                requestData,
                HttpResponseData(
                    statusCode = HttpStatusCode.fromValue(response.statusCode),
                    requestTime = requestTime,
                    headers = HeadersBuilder().apply {
                        // Each header name keeps all of its values.
                        response.headers.forEach { (name, values) -> appendAll(name, values) }
                    }.build(),
                    version = HttpProtocolVersion.HTTP_1_1,
                    body = ByteReadChannel(response.body),
                    callContext = requestData.executionContext + coroutineContext,
                ),
            )
        }
    }
}

/**
 * The carrier mode comes from the "garlenex.httpMode" property (HttpOnly when unset). No
 * [GarlenexHttpTransport] is declared: the native library is not here, so calls go over HTTP.
 */
val garlenexTransportModule = module {
    // The updater declared below writes into this same single instance.
    single { GarlenexTransportConfigController() }
    single {
        val koin = getKoin()
        // Each refresh reads the property again. A value that names no mode makes first throw, and
        // refresh treats that as a failed fetch: HttpOnly plus the cooldown.
        GarlenexTransportConfigUpdater(get(), fetchChannelForLog = "property") {
            koin.getProperty<String>("garlenex.httpMode")
                ?.let { name -> GarlenexHttpMode.entries.first { it.name == name } }
                ?: GarlenexHttpMode.HttpOnly
        }
    }
}
