/*
 * Exchanges the stored refresh token for a new session, either through the semantic invoker or by
 * a direct POST on the HttpClient. Both paths follow the same outcome rules. A missing token, a
 * 401/403 status or an Unauthorized domain error invalidates the session and yields null. Any
 * other failure throws TokenRefreshFailedException and leaves the session in place. A successful
 * answer goes through applyRefreshed, which returns the new access token only once it has been
 * stored.
 */
package com.yy.myuko.shared.data.auth

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.api.LoginApiData
import com.yy.myuko.shared.data.auth.api.UserAuthApi
import com.yy.myuko.shared.domain.auth.model.SessionInvalidationReason
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 续期因网络或服务端暂时失败：会话保留，稍后再试。 */
class TokenRefreshFailedException(message: String) : Exception(message)

/**
 * 续期：有 RDIC 通道时经 `auth.refreshToken` 语义调用，否则直接用 HttpClient。
 * refresh token 被拒时会话作废（[SessionInvalidationReason.RefreshRejected]）并返回 null；
 * 网络等暂时失败抛 [TokenRefreshFailedException]。
 */
class KtorSessionTokenRefresher(
    private val clientProvider: () -> HttpClient,
    private val authSessionManager: AuthSessionManager,
    private val rdicInvokerProvider: () -> SemanticInvoker?,
) : SessionTokenRefresher {
    override suspend fun refresh(reason: String): String? {
        // The invoker is looked up on every call, so the path taken can differ from one refresh to
        // the next.
        val invoker = rdicInvokerProvider()
        if (invoker == null) {
            // Passes a no-op marker because this call is not made from inside the Auth plugin. If
            // the token read here is null or blank, the helper reads storage again.
            return performTokenRefresh(clientProvider(), authSessionManager, authSessionManager.readRefreshToken(), {})
        }
        // A missing or blank refresh token can never succeed, so it is handled like a server
        // rejection and ends the session.
        val refreshToken = authSessionManager.readRefreshToken()?.takeIf { it.isNotBlank() }
            ?: return rejected("no refresh token")
        // Example: an Http error with code 403 ends the session and returns null. Code 500 or any
        // other DomainError throws instead, keeping the stored tokens for a later retry.
        return UserAuthApi(invoker).refreshToken(refreshToken).fold(
            ifLeft = { error ->
                val rejectedStatus = error is DomainError.Network.Unauthorized ||
                    (error is DomainError.Network.Http && error.code in REJECTED_STATUS)
                if (rejectedStatus) rejected("refresh rejected") else throw TokenRefreshFailedException("refresh failed: $error")
            },
            ifRight = { applyRefreshed(authSessionManager, it) },
        )
    }

    /**
     * Invalidates the session with the RefreshRejected reason, logs the message as a warning and
     * returns null, which callers read as "no new token".
     */
    private fun rejected(message: String): String? {
        authSessionManager.invalidateSession(SessionInvalidationReason.RefreshRejected, null)
        return null.also { refreshLog(message) }
    }
}

/**
 * Ignores unknown keys, so extra fields in the refresh answer do not break decoding.
 */
private val refreshJson = Json { ignoreUnknownKeys = true }
/**
 * These statuses mean the refresh token itself is refused, as opposed to a temporary failure.
 */
private val REJECTED_STATUS = setOf(401, 403)

private fun refreshLog(message: String) = com.yy.myuko.core.platform.logger("TokenRefresh").w { message }

/**
 * 经 HttpClient 发 `auth.refreshToken`，新 token 落盘后返回新的 access token。
 * [markRefreshRequest] 让 Ktor Auth 插件认出这是续期请求（不再对它续期）。
 */
suspend fun performTokenRefresh(
    client: HttpClient,
    authSessionManager: AuthSessionManager,
    oldRefreshToken: String?,
    markRefreshRequest: (HttpRequestBuilder) -> Unit,
): String? {
    // Prefers the caller's token and falls back to storage. For example, a caller passing null or
    // "  " leads to the stored token being read.
    val refreshToken = oldRefreshToken?.takeIf { it.isNotBlank() } ?: authSessionManager.readRefreshToken()?.takeIf { it.isNotBlank() }
    if (refreshToken == null) {
        authSessionManager.invalidateSession(SessionInvalidationReason.RefreshRejected, null)
        return null
    }
    // markRefreshRequest runs first so the Auth plugin can recognise this request. The semantic op
    // name goes in a header, and the JSON body holds only the refresh token.
    val response = client.post("/api/v1/app/client/auth/refreshToken") {
        markRefreshRequest(this)
        header("X-ZQ-Semantic-Op", "auth.refreshToken")
        contentType(ContentType.Application.Json)
        setBody(buildJsonObject { put("refreshToken", refreshToken) }.toString())
    }
    // This check comes before isSuccess so that 401/403 end the session rather than being reported
    // as a retryable failure.
    if (response.status.value in REJECTED_STATUS) {
        authSessionManager.invalidateSession(SessionInvalidationReason.RefreshRejected, null)
        return null
    }
    if (!response.status.isSuccess()) throw TokenRefreshFailedException("refresh failed: HTTP ${response.status.value}")
    // A body that does not decode raises a serialization exception, not
    // TokenRefreshFailedException.
    return applyRefreshed(authSessionManager, refreshJson.decodeFromString(LoginApiData.serializer(), response.bodyAsText()))
}

/**
 * A blank token, or a store that the session manager refuses, throws TokenRefreshFailedException.
 * A token is therefore never returned unless all four values were accepted.
 */
private fun applyRefreshed(authSessionManager: AuthSessionManager, data: LoginApiData): String? {
    if (data.accessToken.isBlank()) throw TokenRefreshFailedException("refresh answered without a token")
    if (!authSessionManager.onTokensRefreshed(data.accessToken, data.refreshToken, data.expireTime, data.refreshExpireTime)) {
        throw TokenRefreshFailedException("refreshed token not stored")
    }
    return data.accessToken
}
