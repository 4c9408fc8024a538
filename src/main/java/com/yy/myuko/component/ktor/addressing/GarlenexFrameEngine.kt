/*
 * A ktor engine that sends requests for hosts picked by shouldFrameThroughNativeCore through
 * garlenexFrameRoundtrip. Every other request goes unchanged to the engine of a PlatformHttpClient
 * that is built lazily. For framed calls, execute reads the body and folds the headers into a flat
 * map. It then makes one roundtrip and rebuilds an HttpResponseData around the returned bytes.
 * close releases the passthrough client only if it was ever created, then closes the base engine.
 */
package com.yy.myuko.component.ktor.addressing

import com.yy.myuko.component.ktor.PlatformHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.HttpClientEngineBase
import io.ktor.client.engine.HttpClientEngineCapability
import io.ktor.client.engine.callContext
import io.ktor.client.engine.mergeHeaders
import io.ktor.client.plugins.HttpTimeoutCapability
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.InternalAPI
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.CoroutineDispatcher

/**
 * 把业务 HTTP 改走 native 帧隧道（ZQF1 帧）的 ktor 引擎。
 * 不需要走帧的域名交给 [PlatformHttpClient] 的引擎直连。
 */
@OptIn(InternalAPI::class)
class GarlenexFrameEngine(
    override val config: GarlenexFrameEngineConfig
) : HttpClientEngineBase("garlenex-frame") {

    override val dispatcher: CoroutineDispatcher = garlenexFrameEngineDispatcher

    override val supportedCapabilities: Set<HttpClientEngineCapability<*>> =
        setOf(HttpTimeoutCapability)

    /** 非帧隧道域名直连用的 client，按需创建。 */
    private val passthroughClientLazy: Lazy<HttpClient> = lazy { PlatformHttpClient() }
    private val passthroughEngine: HttpClientEngine get() = passthroughClientLazy.value.engine

    override fun close() {
        // 仅当直连 client 被使用过才关闭，避免无谓的 lazy 初始化。
        if (passthroughClientLazy.isInitialized()) passthroughClientLazy.value.close()
        super.close()
    }

    override suspend fun execute(data: HttpRequestData): HttpResponseData {

        // 只有需要走 ZQF1 帧的域名才进帧路径，其它域名一律直连。
        if (!shouldFrameThroughNativeCore(data.url.host)) {
            // Delegating first means direct hosts never take a call context or request time from
            // this engine.
            return passthroughEngine.execute(data)
        }

        // The call context is reused in the response, so the response's lifetime is tied to this
        // call.
        val callContext = callContext()
        val requestTime = GMTDate()

        val body = readFrameBody(data.body, callContext)
        val mergedHeaders = LinkedHashMap<String, String>()
        // Repeated header names are joined with a comma, so Accept a then Accept b gives "a,b".
        // mergeHeaders also adds the body's content headers.
        mergeHeaders(data.headers, data.body) { k, v ->
            mergedHeaders[k] = if (mergedHeaders.containsKey(k)) "${mergedHeaders[k]},$v" else v
        }

        // A null result becomes GarlenexFrameTransportException naming the method and path, so
        // callers see a transport failure rather than a response.
        val resp = garlenexFrameRoundtrip(
            method = data.method.value,
            path = data.url.encodedPath,
            query = data.url.encodedQuery,
            headers = mergedHeaders,
            body = body
        ) ?: throw GarlenexFrameTransportException(
            "ZQF1 frame roundtrip failed: ${data.method.value} ${data.url.encodedPath}"
        )

        // fromValue accepts any integer, including codes that ktor does not predefine.
        val status = HttpStatusCode.fromValue(resp.status)
        val headers = HeadersBuilder().apply {
            resp.headers.forEach { (k, v) -> append(k, v) }
        }.build()

        // The version is fixed to HTTP/1.1 because the roundtrip result carries none. The buffered
        // byte array is wrapped as the body channel.
        return HttpResponseData(
            statusCode = status,
            requestTime = requestTime,
            headers = headers,
            version = HttpProtocolVersion.HTTP_1_1,
            body = ByteReadChannel(resp.body),
            callContext = callContext
        )
    }

}
