/*
 * Turns Ktor responses and failures into typed ApiException errors. installApiValidator registers
 * two hooks on HttpCallValidator. The first is an exception handler that rethrows a
 * SuspectHijackException found in the cause chain as ApiException.SuspectHijack. The second is the
 * response check from apiResponseValidator, which runs suspectHijackOf, then tries to decode the
 * body as an ApiResponse envelope. It then maps a nonzero envelope code through
 * mapBusinessCodeToException, or the HTTP status through mapHttpStatusToException when no envelope
 * decodes and the status is not 2xx. A decoded envelope with code 0 passes whatever the HTTP
 * status.
 */
package com.yy.myuko.api.response

import com.yy.myuko.component.ktor.addressing.SuspectHijackException
import com.yy.myuko.component.ktor.addressing.locationHostOf

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpCallValidator
import io.ktor.client.plugins.HttpCallValidatorConfig
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.Serializable

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * 安装 HttpCallValidator：把异常链中的 SuspectHijackException 映射为 [ApiException.SuspectHijack]，并校验响应。
 */
fun HttpClientConfig<*>.installApiValidator(config: ApiValidatorConfig) {
    install(HttpCallValidator) {
        // Throwing here replaces the original failure with the typed one; if none of the first 8
        // links in the chain is a SuspectHijackException, the handler does nothing.
        handleResponseExceptionWithRequest { cause, _ ->
            // 沿异常链（至多 8 层）取首个 SuspectHijackException，映射为类型化异常
            generateSequence(cause) { it.cause }.take(8).filterIsInstance<SuspectHijackException>().firstOrNull()?.let { h ->
                throw ApiException.SuspectHijack(h.statusCode, h.contentType, h.locationHost, h)
            }
        }
        validateResponse(apiResponseValidator(this, config))
    }
}

/** 业务 code → 类型化异常；可解出结构化负载者（419/429）从 data 解包。 */
internal fun mapBusinessCodeToException(
    code: Int, msg: String, dataElement: JsonElement?, json: Json,
): ApiException = when (code) {
    400 -> ApiException.BadRequest(msg, dataElement)
    401 -> ApiException.Unauthorized(msg, dataElement)
    403 -> ApiException.Forbidden(msg, dataElement)
    404 -> ApiException.NotFound(msg, dataElement)
    // A data payload that fails to decode is swallowed, leaving challengeId "" and challengeType
    // "slider"; an absent field gives the same result, since both default to null.
    419 -> {
        val d = dataElement?.let {
            try {
                json.decodeFromJsonElement(ChallengeData.serializer(), it)
            } catch (e: Exception) {
                null
            }
        }
        ApiException.ChallengeRequired(msg, d?.challengeId.orEmpty(), d?.challengeType ?: "slider", dataElement)
    }
    420 -> ApiException.ChallengeExpired(msg)
    // A payload that fails to decode gives null retry seconds, and the raw data is still attached
    // to the exception.
    429 -> {
        val s = dataElement?.let {
            try {
                json.decodeFromJsonElement(RetryAfterData.serializer(), it).retryAfter
            } catch (e: Exception) {
                null
            }
        }
        ApiException.TooManyRequests(msg, s, dataElement)
    }
    500 -> ApiException.InternalServerError(msg, dataElement)
    502 -> ApiException.BadGateway(msg, dataElement)
    503 -> ApiException.ServiceUnavailable(msg, dataElement)
    504 -> ApiException.GatewayTimeout(msg, dataElement)
    else -> ApiException.BusinessError(code, msg, dataElement)
}

/**
 * HTTP 状态码 → 类型化异常
 */
internal fun mapHttpStatusToException(code: HttpStatusCode, headers: Headers): ApiException = when (code.value) {
    // Exact codes are matched first; other 4xx codes fall to BadRequest and other 5xx codes to
    // InternalServerError with prefixed messages, and anything outside 400..599 becomes
    // BusinessError carrying the status value.
    400 -> ApiException.BadRequest(code.description)
    401 -> ApiException.Unauthorized(code.description)
    403 -> ApiException.Forbidden(code.description)
    404 -> ApiException.NotFound(code.description)
    // Only the delta-seconds form of Retry-After yields a number; the HTTP-date form fails
    // toLongOrNull and gives null.
    429 -> ApiException.TooManyRequests(
        code.description,
        retryAfterSecondsOrNull(headers[HttpHeaders.RetryAfter]),
    )
    500 -> ApiException.InternalServerError(code.description)
    502 -> ApiException.BadGateway(code.description)
    503 -> ApiException.ServiceUnavailable(code.description)
    504 -> ApiException.GatewayTimeout(code.description)
    in 400..499 -> ApiException.BadRequest("客户端错误: ${code.description}")
    in 500..599 -> ApiException.InternalServerError("服务器错误: ${code.description}")
    else -> ApiException.BusinessError(code.value, code.description)
}

/** 解析 Retry-After 的秒数；负数或非数字返回 null，超出 Int 范围时截到 Int.MAX_VALUE */
private fun retryAfterSecondsOrNull(value: String?): Int? =
    value?.trim()?.toLongOrNull()?.takeIf { s -> s >= 0 }?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()

/**
 * 识别疑似被劫持的响应，只做识别、不做业务处置。仅检查 `/api/v1` 路径：
 *
 * - 任意 3xx（304 除外）判定为疑似劫持，并附带 Location 头的主机；
 * - 非重试、非终局请求上的 2xx，若内容类型为 `text/html` 或 `application/xhtml+xml`，同样判定。
 */
private fun suspectHijackOf(response: HttpResponse, isRetry: Boolean, isFinal: Boolean): ApiException.SuspectHijack? {
    val path = response.call.request.url.encodedPath
    // Responses outside this path prefix are never flagged.
    if (!path.startsWith("/api/v1")) return null
    val status = response.status.value
    val contentType = response.headers[HttpHeaders.ContentType]
    // 304 is left out because it is an ordinary cache revalidation reply, not a redirect.
    val is3xx = status in 300..399 && status != HttpStatusCode.NotModified.value
    // ContentType.match ignores parameters the pattern lacks, so "text/html; charset=utf-8" still
    // matches. apiResponseValidator passes false for isRetry and isFinal, so on that path every
    // 2xx HTML reply under /api/v1 is flagged.
    val html2xxOnNonRetry = status in 200..299 && !isRetry && !isFinal &&
        response.contentType()?.let { it.match(ContentType.Text.Html) || it.match(ContentType("application", "xhtml+xml")) } == true
    return if (is3xx || html2xxOnNonRetry) {
        ApiException.SuspectHijack(
            statusCode = status, contentType = contentType,
            locationHost = if (is3xx) locationHostOf(response.headers[HttpHeaders.Location]) else null,
        )
    } else {
        null
    }
}

/** 419 响应 data 中的验证信息。 */
@Serializable
internal data class ChallengeData(
    val challengeId: String? = null,
    val challengeType: String? = null,
)

/**
 * 响应校验：先识别疑似劫持；信封 code 非 0 时按业务 code 抛类型化异常；信封读不出且 HTTP 状态非 2xx
 * 时按 HTTP 状态抛。
 */
internal fun apiResponseValidator(
    validator: HttpCallValidatorConfig,
    config: ApiValidatorConfig,
): suspend (HttpResponse) -> Unit = { response ->
    suspectHijackOf(response, isRetry = false, isFinal = false)?.let { throw it }
    val envelope = runCatching {
        // Any exception while reading or decoding the body leaves the envelope null instead of
        // escaping from the validator.
        config.json.decodeFromString(ApiResponse.serializer(JsonElement.serializer()), response.bodyAsText())
    }.getOrNull()
    when {
        // The envelope code outranks the HTTP status: a 500 reply whose envelope has code 429
        // throws TooManyRequests, with retry seconds taken from data.
        envelope != null && envelope.code != 0 ->
            throw mapBusinessCodeToException(envelope.code, envelope.msg, envelope.data, config.json)
        // A 2xx reply whose body does not decode as an envelope passes without error.
        envelope == null && !response.status.isSuccess() ->
            throw mapHttpStatusToException(response.status, response.headers)
    }
}
