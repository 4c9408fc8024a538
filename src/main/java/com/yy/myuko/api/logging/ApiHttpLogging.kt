/*
 * A Ktor client plugin that logs each request just before it is encrypted and each response after
 * it is received. On the request side, a dedicated phase logs the method, masked URL, masked
 * headers, and a redacted, truncated body. On the response side, the whole body is read, decrypted
 * if the `X-Encrypted` header is present and a decryptor is configured, and then logged. A fresh
 * channel over the same bytes is swapped in so later stages can still read the body. The config is
 * read once at install time.
 */
package com.yy.myuko.api.logging

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import co.touchlab.kermit.StaticConfig
import com.yy.myuko.api.secure.encryption.encryptRequestPhase
import com.yy.myuko.component.ktor.SensitiveHeaders
import com.yy.myuko.component.ktor.SensitiveQueryParams
import io.ktor.client.call.replaceResponse
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.statement.HttpReceivePipeline
import io.ktor.http.content.OutgoingContent
import io.ktor.util.pipeline.PipelinePhase
import io.ktor.utils.io.InternalAPI
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.toByteArray

private val LogBeforeEncryptPhase = PipelinePhase("ApiHttpLogBeforeEncrypt")

/**
 * 请求 / 响应日志插件。
 *
 * - 请求：在 [encryptRequestPhase] 之前（若没有该阶段则在 Transform 之后）记录明文。
 * - 响应：在 receive pipeline 的 After 阶段读出 body；带 `X-Encrypted` 头时尝试解密后再记录，
 *   最后把读出的字节写回响应，供下游继续读取。
 */
val ApiHttpLogging: ClientPlugin<ApiHttpLoggingConfig> = createClientPlugin(
    name = "ApiHttpLogging",
    createConfiguration = ::ApiHttpLoggingConfig,
) {
    // When disabled, the plugin returns before adding any phase or interceptor, so both pipelines
    // stay untouched.
    if (!pluginConfig.enabled) return@createClientPlugin

    // Minimum severity is Verbose and the global writers are reused, so these debug lines are not
    // dropped by the global severity setting.
    val log = Logger(StaticConfig(Severity.Verbose, Logger.config.logWriterList), "ApiHttp")
    val maxBody = pluginConfig.maxBodyChars
    val dec = pluginConfig.decryptResponseBody

    val requestPipeline = client.requestPipeline
    // Placing the phase before encryption lets the log see the plaintext body. Without that phase,
    // it sits after Transform instead.
    if (requestPipeline.items.contains(encryptRequestPhase)) {
        requestPipeline.insertPhaseBefore(encryptRequestPhase, LogBeforeEncryptPhase)
    } else {
        requestPipeline.insertPhaseAfter(HttpRequestPipeline.Phases.Transform, LogBeforeEncryptPhase)
    }

    requestPipeline.intercept(LogBeforeEncryptPhase) { subject ->
        val request = context
        val body = subject as? OutgoingContent
        val sb = StringBuilder()
        sb.append("→ ${request.method.value} ${SensitiveQueryParams.mask(request.url.toString())}\n")
        request.headers.entries().forEach { (name, values) ->
            sb.append("→ $name: ${values.joinToString { v -> SensitiveHeaders.mask(name, v) }}\n")
        }
        body?.contentType?.let { sb.append("→ Content-Type: $it\n") }
        when (body) {
            is OutgoingContent.ByteArrayContent -> {
                // Only buffered byte content can be decoded here without consuming anything. Other
                // content types are logged by class name only.
                val raw = body.bytes().decodeToString()
                // Redaction runs on the full text before truncation to `maxBody` characters.
                sb.append("→ BODY " + JsonBodyRedaction.redact(raw).take(maxBody))
            }
            is OutgoingContent.NoContent, null -> Unit
            else -> sb.append("→ BODY <${body::class.simpleName} 流式/非字节内容>")
        }
        log.d { sb.toString() }
    }

    // 响应：读出全部字节后记录，再把字节写回，避免后续管线读到已被消费的流。
    client.receivePipeline.intercept(HttpReceivePipeline.Phases.After) { response ->
        val header = buildString {
            append("← ${response.status} ${response.call.request.url.encodedPath}\n")
            response.headers.entries().forEach { (nm, vs) ->
                append("← $nm: ${vs.joinToString { v -> SensitiveHeaders.mask(nm, v) }}\n")
            }
        }
        @OptIn(InternalAPI::class)
        val readResult = runCatching { response.rawContent.toByteArray() }
        val raw = readResult.getOrNull()
        val encrypted = response.headers["X-Encrypted"] != null

        // The checks run in order: failed read, then encrypted with no decryptor, then a decrypt
        // attempt that falls back to a hex preview on error, then plain UTF-8.
        val body: String = when {
            raw == null -> "[read failed: ${readResult.exceptionOrNull()?.message}]"
            encrypted && dec == null -> "[decryptor unavailable] cipherHex=${raw.toHexPreview()}"
            encrypted -> runCatching { dec!!(raw).decodeToString() }.fold(
                onSuccess = { it },
                onFailure = { "[decrypt FAILED ${it::class.simpleName}] cipherHex=${raw.toHexPreview()}" },
            )
            else -> raw.decodeToString()
        }
        log.d { header + "← BODY " + JsonBodyRedaction.redact(body).take(maxBody) }

        // 把字节写回，让下游仍能读到响应体
        if (raw != null) {
            // This only happens when the read succeeded. Otherwise the original response passes on
            // as is.
            val newCall = response.call.replaceResponse { ByteReadChannel(raw) }
            proceedWith(newCall.response)
        }
    }
}

/**
 * Shows at most 64 bytes as two hex characters each. For example, a 100-byte array gives 128
 * characters plus "...(total 100B)".
 */
private fun ByteArray.toHexPreview(): String {
    val n = minOf(64, size)
    val sb = StringBuilder(n * 2)
    for (i in 0 until n) {
        // Masking with 0xFF maps negative bytes into 0..255, so the byte -1 becomes 255 and prints
        // as "ff".
        val b = this[i].toInt() and 0xFF
        sb.append(HEX_CHARS[b ushr 4]); sb.append(HEX_CHARS[b and 0xF])
    }
    if (size > n) sb.append("...(total ${size}B)")
    return sb.toString()
}

private val HEX_CHARS = "0123456789abcdef".toCharArray()
