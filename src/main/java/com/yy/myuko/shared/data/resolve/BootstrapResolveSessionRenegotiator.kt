package com.yy.myuko.shared.data.resolve

import com.yy.myuko.api.secure.bootstrap.BootstrapManager
import com.yy.myuko.api.secure.encryption.EncryptionSDKManager
import com.yy.myuko.core.platform.thisLogger
import kotlin.coroutines.cancellation.CancellationException

/**
 * 默认实现：委托 [BootstrapManager.reBootstrap] 完成 bootstrap 重新握手，随后等待
 * [EncryptionSDKManager] 提供新的 SDK 实例。
 *
 * - 任一环节失败或未拿到 SDK 返回 false → 调用方走旧版本回退
 */
internal class BootstrapResolveSessionRenegotiator(
    private val bootstrapManager: BootstrapManager?,
    private val encryptionSDKManager: EncryptionSDKManager?,
) : ResolveSessionRenegotiator {

        private val logger = thisLogger()
    override suspend fun renegotiate(): Boolean {
        val manager = bootstrapManager ?: return false
        val esdkManager = encryptionSDKManager ?: return false
        // 基线 SDK 在重新握手前取得，供 awaitFreshSdk 比对
        val baselineSdk = esdkManager.sdk.value
        // Exceptions other than cancellation from reBootstrap or either wait are logged and
        // become false instead of propagating.
        return runCatching {
            manager.reBootstrap()
            val freshSdk = if (baselineSdk == null) {
                // 没有基线时直接等待可用的 SDK
                esdkManager.await(AWAIT_TIMEOUT_MS)
            } else {
                esdkManager.awaitFreshSdk(
                    baseline = baselineSdk,
                    timeoutMs = AWAIT_TIMEOUT_MS,
                )
            }
            // Null means no SDK arrived before the timeout, which counts as failure.
            freshSdk != null
        }.onFailure {
            if (it is CancellationException) throw it
            logger.w(it) { "播放兑换安全会话刷新失败，将回退旧版播放" }
        }.getOrDefault(false)
    }

    private companion object {
        /**
         * In milliseconds: 10_000 = 10 s, the most one renegotiation waits for an SDK after
         * reBootstrap.
         */
        private const val AWAIT_TIMEOUT_MS = 10_000L
    }
}
