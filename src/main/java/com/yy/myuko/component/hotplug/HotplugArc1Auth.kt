/*
 * Ktor client plugin that signs each request reaching its hook. It picks a timestamp and nonce,
 * resolves the content type and Host, and packs them with the method, path, query and body into a
 * HotplugArc1SignRequest. HotplugArc1Signer's output is then written back as X-Arc-Timestamp,
 * X-Arc-Nonce and Authorization headers. Credentials are read once, when the plugin is created,
 * and the private helpers normalise each signed value so it matches what is sent.
 */
@file:JvmName("HotplugArc1AuthKt")

package com.yy.myuko.component.hotplug

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.http.content.OutgoingContent
import io.ktor.http.encodeURLParameter
import kotlin.jvm.JvmName
import kotlin.random.Random

/**
 * 在 Ktor 发送前计算 ARC1 签名 header，让最终字节流与签名消费的 body 一致。
 */
internal val HotplugArc1Auth: ClientPlugin<HotplugArc1AuthConfig> =
    createClientPlugin("HotplugArc1Auth", ::HotplugArc1AuthConfig) {
        val pluginConfig = pluginConfig
        // With blank credentials no hook is registered, so requests go out unsigned instead of
        // failing the signer's require checks on every call.
        if (pluginConfig.appId.isBlank() || pluginConfig.appSecret.isBlank()) return@createClientPlugin

        on(HotplugArc1SigningHook) { requestBuilder, content ->
            val timestamp = pluginConfig.clockSeconds()
            val nonce = pluginConfig.nonceFactory()
            val contentType = resolveContentType(requestBuilder, content)
            val hostHeaderValue = hostHeader(requestBuilder.url)

            // 签名前显式写入 Host，确保实际发送的值与参与签名的值一致。
            requestBuilder.header(HttpHeaders.Host, hostHeaderValue)
            // The header map holds the same strings that are written to the request below, so the
            // signed values and the sent values agree.
            val signRequest = HotplugArc1SignRequest(
                method = requestBuilder.method.value,
                path = requestBuilder.url.build().encodedPath.ifEmpty { "/" },
                sortedQuery = requestBuilder.url.parameters.build().toSortedQuery(),
                signedHeaders = mapOf(
                    "content-type" to contentType,
                    "host" to hostHeaderValue,
                    "x-arc-nonce" to nonce,
                    "x-arc-timestamp" to timestamp.toString(),
                ),
                body = content.toBodyBytes(),
                appId = pluginConfig.appId,
                timestampSeconds = timestamp,
                nonce = nonce,
            )
            val signed = HotplugArc1Signer.sign(
                request = signRequest,
                appSecret = pluginConfig.appSecret,
            )

            requestBuilder.header("X-Arc-Timestamp", signed.timestamp)
            requestBuilder.header("X-Arc-Nonce", nonce)
            requestBuilder.header(HttpHeaders.Authorization, signed.authorization)
        }
    }

/**
 * This replaces rather than adds, so a header the caller set earlier cannot appear twice next to
 * the signed value.
 */
private fun HttpRequestBuilder.header(name: String, value: String) {
    headers.remove(name)
    headers.append(name, value)
}

private fun hostHeader(builder: URLBuilder): String {
    val url = builder.build()
    // A port of 0 means none was specified, and a scheme's default port is dropped as well: https
    // on 443 gives "host", while 8443 gives "host:8443".
    val port = url.specifiedPort.takeIf { it != DEFAULT_PORT && it != url.protocol.defaultPort }
    return if (port == null) url.host else "${url.host}:$port"
}

private const val DEFAULT_PORT = 0
private const val NONCE_LENGTH = 32
private const val HEX_RADIX = 16

/** 生成 32 位十六进制随机 nonce。 */
internal fun randomNonce(): String = buildString(NONCE_LENGTH) {
    // Each of the 32 characters is an independent hex digit from 0 to f, giving 128 random bits.
    repeat(NONCE_LENGTH) {
        append(Random.nextInt(HEX_RADIX).toString(HEX_RADIX))
    }
}

private fun resolveContentType(
    builder: HttpRequestBuilder,
    content: OutgoingContent,
): String {
    // Both paths drop parameters such as charset, so "application/json; charset=UTF-8" is signed
    // as "application/json".
    content.contentType?.let { return ContentType(it.contentType, it.contentSubtype).toString() }
    builder.headers[HttpHeaders.ContentType]?.let { return it.substringBefore(';') }
    // 未声明类型时按 JSON 参与签名。
    return ContentType.Application.Json.toString()
}

/**
 * Only bodies whose bytes are already in memory can be signed; wrappers are unwrapped recursively,
 * and any other content throws IllegalStateException.
 */
private fun OutgoingContent.toBodyBytes(): ByteArray = when (this) {
    is OutgoingContent.ByteArrayContent -> bytes()
    is OutgoingContent.NoContent -> ByteArray(0)
    is OutgoingContent.ContentWrapper -> delegate().toBodyBytes()
    else -> error(
        "Hotplug ARC1 签名仅支持可读取字节的请求体：${this::class.simpleName}",
    )
}

/**
 * A name with no values becomes "name=". Pairs are sorted by raw name and then raw value before
 * encoding, so b=2&a=1&a=0 gives a=0&a=1&b=2.
 */
private fun Parameters.toSortedQuery(): String = entries()
    .flatMap { (name, values) ->
        values.ifEmpty { listOf("") }.map { value -> name to value }
    }
    .sortedWith(compareBy<Pair<String, String>> { it.first }.thenBy { it.second })
    .joinToString("&") { (name, value) ->
        // 参与签名的是百分号编码后的 name=value。
        name.encodeURLParameter() + "=" + value.encodeURLParameter()
    }
