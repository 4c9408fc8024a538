/*
 * A Ktor client plugin that attaches device-fingerprint headers to each outgoing request that is
 * not marked to skip. It first finds a usable BootstrapConfig for the request. Other paths prefer
 * the config bound to the active security snapshot and fall back to waiting on the bootstrap state
 * flow. Any failure to get a config, or a config with no fp algorithm, surfaces as
 * DeviceFingerprintException and aborts the request. toFingerprintInput turns the config into the
 * composer's input, and the resulting headers replace any same-named ones.
 */
package com.yy.myuko.api.secure.fingerprint

import com.yy.myuko.api.secure.bindActiveSecuritySnapshot
import com.yy.myuko.api.secure.bootstrap.BootstrapConfig
import com.yy.myuko.api.secure.bootstrap.awaitUsableConfig
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.devicefingerprint.DeviceFingerprintComposer
import com.yy.myuko.feature.devicefingerprint.DeviceFingerprintException
import com.yy.myuko.feature.devicefingerprint.FingerprintBootstrapInput
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.header
import io.ktor.http.encodedPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * 设备指纹 Plugin.
 *
 * onRequest:
 *  1. 取出 SkipDeviceFingerprintKey 判定 → 跳过
 *  2. path == 协商接口 → 直接 awaitUsableConfig(flow, timeoutMs)
 *  3. 其他 path → 先 bindActiveSecuritySnapshot 取配置, 取不到再 awaitUsableConfig(flow, timeoutMs)
 *  4. 转 FingerprintBootstrapInput → composer.composeAwaitingDeviceId
 *  5. 全量注入 headers
 */
val ApiDeviceFingerprint: ClientPlugin<ApiDeviceFingerprintPluginConfig> =
    createClientPlugin("ApiDeviceFingerprint", ::ApiDeviceFingerprintPluginConfig) {
        val cfg = pluginConfig
        // When disabled, no onRequest hook is registered, so requests pass through untouched.
        if (!cfg.enabled) return@createClientPlugin

        // The composer and state flow are checked once at install time; a missing one fails client
        // setup with IllegalArgumentException, not each request.
        val composer: DeviceFingerprintComposer = requireNotNull(cfg.composer) {
            "ApiDeviceFingerprint.composer 未注入"
        }
        val stateFlow = requireNotNull(cfg.bootstrapStateFlow) {
            "ApiDeviceFingerprint.bootstrapStateFlow 未注入"
        }
        val log = logger("ApiDeviceFingerprint")
        // 用 client.coroutineContext 作 parent, 跟随 client.close() 自动 cancel
        val scope = CoroutineScope(
            client.coroutineContext + SupervisorJob(parent = client.coroutineContext.job) +
                Dispatchers.Default,
        )

        // Only an attribute value of exactly true skips the hook; an absent or false value
        // continues.
        onRequest { request, _ ->
            if (request.attributes.getOrNull(SkipDeviceFingerprintKey) == true) return@onRequest

            val path = request.url.encodedPath
            // This is an exact comparison on the encoded path, so a trailing slash or any other
            // variant takes the snapshot branch instead.
            val isNegotiate = path == "/api/v1/app/client/auth/negotiate"

            val state = if (isNegotiate) {
                // 协商请求直接等待可用的 bootstrap 配置
                awaitUsableConfig(stateFlow, cfg.bootstrapTimeoutMs) {
                    scope.launch { }
                }.getOrElse { throw DeviceFingerprintException(it.message ?: "安全初始化失败", it) }
            } else {
                // With no encryptionSDKManager the result is null and the code falls back to the
                // flow. A failed bind throws rather than falling back. A successful bind whose
                // config is null also falls back.
                val snapshotResult = cfg.encryptionSDKManager?.let { manager ->
                    bindActiveSecuritySnapshot(
                        request = request,
                        encryptionSDKManager = manager,
                        timeoutMs = cfg.bootstrapTimeoutMs,
                    ).getOrElse { throw DeviceFingerprintException(it.message ?: "安全初始化失败", it) }
                }?.config
                if (snapshotResult != null) {
                    snapshotResult
                } else {
                    awaitUsableConfig(stateFlow, cfg.bootstrapTimeoutMs) {
                        scope.launch { }
                    }.getOrElse { throw DeviceFingerprintException(it.message ?: "安全初始化失败", it) }
                }
            }

            // A config without fpAlgo cannot produce headers, so the request fails here.
            val input = state.toFingerprintInput()
                ?: throw DeviceFingerprintException("BootstrapConfig.fpAlgo 缺失")

            val fpHeaders = composer.composeAwaitingDeviceId(input)
            // 先移除同名 header 再注入, 避免重复
            for ((k, v) in fpHeaders) {
                // header() appends, so the old value is removed first to leave exactly one value
                // per key.
                request.headers.remove(k)
                request.header(k, v)
            }
            log.d { "fp inject path=$path keys=${fpHeaders.keys}" }
        }
    }

/** 将 [BootstrapConfig] 中的 fp 字段抽出为计算器所需的输入 */
fun BootstrapConfig.toFingerprintInput(): FingerprintBootstrapInput? {
    // Returns null only when fpAlgo is absent; the table string always comes from mbase64Table.
    val algo = fpAlgo ?: return null
    return FingerprintBootstrapInput(
        fpTableStr = mbase64Table.tableStr,
        fpAlgoVersion = algo.version,
        fpHmacSecret = algo.hmacSecret,
    )
}
