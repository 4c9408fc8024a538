/*
 * Defines the typed API errors that business codes and HTTP statuses turn into, as a sealed
 * hierarchy that callers can branch on with a when over the subclass. Most subclasses pass the
 * envelope's data up to the base class. ChallengeExpired and SuspectHijack carry none, so their
 * data is always null. SuspectHijack is the only one that takes a cause, and it builds its own
 * message from the status, content type and location host, printing "-" for a missing value.
 */
package com.yy.myuko.api.response

import kotlinx.serialization.json.JsonElement

/**
 * 类型化的接口异常：业务 code 或 HTTP 状态映射而来；[data] 为信封里的原始 data（可缺省）。
 */
sealed class ApiException(
    message: String,
    val data: JsonElement? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * The four client-error classes differ only by type; each keeps the message and optional data.
     */
    class BadRequest(msg: String, data: JsonElement? = null) : ApiException(msg, data)
    class Unauthorized(msg: String, data: JsonElement? = null) : ApiException(msg, data)
    class Forbidden(msg: String, data: JsonElement? = null) : ApiException(msg, data)
    class NotFound(msg: String, data: JsonElement? = null) : ApiException(msg, data)

    /** 需要先完成人机验证。 */
    class ChallengeRequired(
        msg: String,
        val challengeId: String,
        val challengeType: String,
        data: JsonElement? = null,
    ) : ApiException(msg, data)

    /**
     * Only a message is passed, so data stays null for this case.
     */
    class ChallengeExpired(msg: String) : ApiException(msg)

    /** [retryAfter] 为建议等待秒数，未知时为 null。 */
    class TooManyRequests(msg: String, val retryAfter: Int?, data: JsonElement? = null) : ApiException(msg, data)
    /**
     * Server-side failures, one class per kind, each with a message and optional data.
     */
    class InternalServerError(msg: String, data: JsonElement? = null) : ApiException(msg, data)
    class BadGateway(msg: String, data: JsonElement? = null) : ApiException(msg, data)
    class ServiceUnavailable(msg: String, data: JsonElement? = null) : ApiException(msg, data)
    class GatewayTimeout(msg: String, data: JsonElement? = null) : ApiException(msg, data)

    /** 其它业务 code。 */
    class BusinessError(val code: Int, msg: String, data: JsonElement? = null) : ApiException(msg, data)

    /** 疑似被劫持的响应（重定向或 HTML）。 */
    class SuspectHijack(
        val statusCode: Int,
        val contentType: String?,
        val locationHost: String?,
        cause: Throwable? = null,
    ) : ApiException(
        "suspect hijack: status=$statusCode ct=${contentType ?: "-"} location_host=${locationHost ?: "-"}",
        cause = cause,
    )
}
