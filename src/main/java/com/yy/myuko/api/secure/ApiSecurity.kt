/*
 * Ktor client plugin that adds app id and platform headers to each request and, when signing is
 * on, also adds a timestamp, a nonce and a signature. The configuration is checked once at install
 * time. If signing is on, a background coroutine watches the bootstrap state flow and feeds each
 * loaded server time into this client's own TimeOffsetState, which then corrects the timestamps.
 * The sign secret comes from the encryption manager's snapshot when there is one; otherwise the
 * request suspends until the bootstrap flow yields a usable config.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.api.secure.bootstrap.BootstrapState
import com.yy.myuko.api.secure.bootstrap.awaitUsableConfig
import com.yy.myuko.core.platform.logger
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.header
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlin.uuid.Uuid

/** 免签 path 前缀（按前缀匹配） */
private val SIGN_FREE_PATH_PREFIXES = listOf(
    "/api/v1/app/client/auth/bootstrap.jpg",
    "/api/v1/app/client/auth/negotiate",
    "/api/v1/user/encrypt-key",
    "/api/v1/user/login-config",
    "/api/v1/manage/no_auth/sys_admin/encrypt-key"
)

/**
 * 安全层通用 Ktor Plugin：
 *
 * - 每请求注入 `X-App-Id` / `X-Platform`
 * - 签名开启时注入 `X-Signature` / `X-Timestamp` / `X-Nonce`
 */
internal val ApiSecurity = createClientPlugin(
    name = "ApiSecurity",
    createConfiguration = ::ApiSecurityConfig
) {
    val cfg = pluginConfig
    // When disabled, no onRequest hook is registered, so no headers are added at all. The appId
    // and deviceProvider checks run only after this point, so a bad config fails when the client
    // is built, not on each request.
    if (!cfg.enabled) return@createClientPlugin
    require(cfg.appId.isNotBlank()) { "ApiSecurity.appId 不能为空" }
    val deviceProvider = requireNotNull(cfg.deviceProvider) { "ApiSecurity.deviceProvider 未注入" }

    val logger = logger("ApiSecurity")

    // 每个 HttpClient 各持一份独立时钟校正状态
    val timeOffset = TimeOffsetState(::getCurrentTimeMillis)

    // 仅签名开启时需要 bootstrapStateFlow
    val bootstrapStateFlow = if (cfg.signatureEnabled) {
        requireNotNull(cfg.bootstrapStateFlow) { "signatureEnabled=true 时必须注入 ApiSecurity.bootstrapStateFlow" }
    } else {
        null
    }

    // 监听 BootstrapState.Loaded 以校正服务端时钟偏差
    val scope = bootstrapStateFlow?.let { flow ->
        CoroutineScope(client.coroutineContext + SupervisorJob(client.coroutineContext.job) + Dispatchers.Default).apply {
            launch {
                flow.filterIsInstance<BootstrapState.Loaded>()
                    .map { it.config }
                    .collect { config ->
                        if (config.serverTime > 0) timeOffset.update(config.serverTime)
                    }
            }
        }
    }

    onRequest { request, _ ->
        // 标记跳过安全处理的请求直接放行
        if (request.attributes.getOrNull(skipSecurityKey) == true) return@onRequest

        // 先清理可能存在的旧值，再写入
        request.headers.remove("X-App-Id")
        request.headers.remove("X-Platform")
        request.header("X-App-Id", cfg.appId)
        request.header("X-Platform", deviceProvider.platform)

        if (!cfg.signatureEnabled) return@onRequest
        // Requests marked with skipSignatureKey still get the app and platform headers set above;
        // only signing is skipped.
        if (request.attributes.getOrNull(skipSignatureKey) == true) return@onRequest

        // 签名免签白名单（按 pathPrefix 命中）
        val path = request.url.encodedPath
        // Matching is by prefix, so a path such as "/api/v1/user/login-config/x" also skips
        // signing.
        if (SIGN_FREE_PATH_PREFIXES.any { path.startsWith(it) }) {
            logger.debug { "免签 path 命中：$path" }
            return@onRequest
        }

        // 走到这里必定配置了 bootstrapStateFlow（install 阶段已校验）
        val stateFlow = bootstrapStateFlow
            ?: throw IllegalArgumentException("signatureEnabled=true 时 bootstrapStateFlow 必须注入（install 阶段已校验）")

        // 优先使用 EncryptionSDKManager 当前安全快照中的配置；未配置或快照无配置时等待 bootstrap 可用配置。
        // 任一路径失败均包装为 ApiSecurityException 并附带请求 path。
        val signSecret = cfg.encryptionSDKManager
            ?.let { manager -> bindActiveSecuritySnapshot(request, manager, cfg.bootstrapTimeoutMs) }
            ?.getOrElse { cause ->
                throw ApiSecurityException(cause.message + " path=$path", cause)
            }?.config?.signSecret
            ?: stateFlow.awaitUsableConfig(timeoutMs = cfg.bootstrapTimeoutMs, showErrorOnFailure = {
                scope?.launch {
                    // The failure callback only schedules onConfigUpdated on the plugin scope and
                    // does not wait for it; the request still throws below.
                    cfg.onConfigUpdated(cfg)
                }
            }).getOrElse { cause ->
                throw ApiSecurityException(cause.message + " path=$path", cause)
            }.signSecret

        // Until a Loaded state with a positive serverTime arrives, this is plain local time.
        val ts = timeOffset.correctedNow()
        // nonce 取随机 UUID 去掉 '-' 后的 32 位十六进制串
        val nonce = Uuid.random().toString().replace("-", "")
        // A registered self-derived signer wins only when it returns exactly 32 characters;
        // otherwise the secret-based sign() is used.
        val sign = ApiSignatureSigner.signSelfDerivedOrNull(ts, nonce, cfg.appId)
            ?: ApiSignatureSigner.sign(ts, nonce, cfg.appId, signSecret)

        request.headers.remove("X-Signature")
        request.headers.remove("X-Timestamp")
        request.headers.remove("X-Nonce")

        request.header("X-Signature", sign)
        request.header("X-Timestamp", ts.toString())
        request.header("X-Nonce", nonce)

        // 请求签名诊断日志
        logger.debug {
            "ApiSecurity method=${request.method.value} path=$path " +
                "ts=$ts nonce=$nonce sig=$sign"
        }
    }
}
