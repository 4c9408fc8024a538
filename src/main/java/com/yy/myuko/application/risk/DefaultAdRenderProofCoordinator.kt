/*
 * Pairs an ad grant with the reward that follows it. When a signal source exists and the remote
 * config enables the feature, onGrant attaches a fresh observation and records it with the
 * placement and transaction ids. onReward takes that record only when both ids match, freezes the
 * metrics and detaches the source. Then, on the background scope, it builds an ordered field map,
 * gets a signature and reports the proof. Only one record is held at a time, under the lock.
 */
package com.yy.myuko.application.risk

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.riskcollector.capability.SoCapabilityBridge
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderObservation
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderProof
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderProofCoordinator
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderProofReporter
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderProofSigner
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderSignalSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 渲染证明协调器：grant 时（远端配置 `ad.render_proof.enabled` 为 "1" 且有信号源）挂上一份
 * [AdRenderObservation]；reward 时冻结指标，经能力桥（`ad_render_proof` 插件）签名，桥无签名时
 * 退回 [blobSigner]，再由 [reporter] 上报。所有失败只记日志（fail-open）。
 */
class DefaultAdRenderProofCoordinator(
    private val capabilityBridge: SoCapabilityBridge,
    private val configSource: suspend () -> Map<String, String>?,
    private val backgroundScope: CoroutineScope,
    private val nonceProvider: () -> String,
    private val reporter: AdRenderProofReporter,
    private val signalSource: AdRenderSignalSource?,
    private val blobSigner: AdRenderProofSigner?,
    private val identity: AdRenderProofIdentity,
) : AdRenderProofCoordinator {
    private val log = logger("AdRenderProof")
    private val lock = Any()
    /**
     * The pending grant, if any: onGrant writes it and a matching onReward clears it.
     */
    private var active: Observed? = null

    private class Observed(val placementId: String?, val transId: String?, val observation: AdRenderObservation)

    override fun onGrant(placementId: String?, transId: String?) {
        val source = signalSource ?: return
        backgroundScope.launch {
            // A failed or null config read counts as disabled. Only the trimmed value "1" enables,
            // so " 1 " passes but "true" does not.
            val enabled = runCatching { configSource() }.getOrNull()?.get(CONFIG_ENABLED)?.trim() == "1"
            if (!enabled) return@launch
            val observation = AdRenderObservation()
            // Replaces any earlier pending grant, so only the latest grant can be matched by a
            // reward.
            synchronized(lock) { active = Observed(placementId, transId, observation) }
            source.attach(observation)
        }
    }

    override fun onReward(placementId: String?, transId: String?) {
        val source = signalSource ?: return
        val observed = synchronized(lock) {
            // Both ids must be equal, nulls included: a grant with a null transId matches only a
            // reward with a null transId. Clearing the record inside the lock means one grant
            // yields at most one report.
            active?.takeIf { it.placementId == placementId && it.transId == transId }?.also { active = null }
        } ?: return
        // Metrics are frozen with the source's clock on the calling thread before detach, so the
        // report reflects the moment of the reward rather than when the background work runs.
        val metrics = observed.observation.freeze(source.nowMs())
        source.detach()
        backgroundScope.launch {
            runCatching {
                val nonce = nonceProvider()
                val issuedAtMs = currentTimeMillis()
                // Insertion order fixes the signed string, for example
                // appId=a&deviceId=d&placementId=&transId=t&rendered=true&..., with null ids
                // written as empty values.
                val fields = linkedMapOf(
                    "appId" to identity.appId,
                    "deviceId" to identity.deviceId,
                    "placementId" to placementId.orEmpty(),
                    "transId" to transId.orEmpty(),
                    "rendered" to metrics.rendered.toString(),
                    "frames" to metrics.frames.toString(),
                    "dwellMs" to metrics.dwellMs.toString(),
                    "nonce" to nonce,
                    "issuedAtMs" to issuedAtMs.toString(),
                )
                // The bridge's "sig" is used first. Otherwise the fallback signer signs the
                // &-joined key=value string, and if both yield nothing, the proof is sent with an
                // empty sig.
                val sig = capabilityBridge.invoke(PLUGIN_ID, fields)?.get("sig")
                    ?: blobSigner?.sign(fields.entries.joinToString("&") { "${it.key}=${it.value}" })
                    .orEmpty()
                // The proof repeats the nonce and issuedAtMs that were signed, while its ids stay
                // nullable, unlike the empty strings in the signed fields.
                val accepted = reporter.report(
                    AdRenderProof(
                        appId = identity.appId,
                        deviceId = identity.deviceId,
                        placementId = placementId,
                        transId = transId,
                        rendered = metrics.rendered,
                        frames = metrics.frames,
                        dwellMs = metrics.dwellMs,
                        nonce = nonce,
                        issuedAtMs = issuedAtMs,
                        sig = sig,
                    ),
                )
                log.i { "render proof reported, placement=$placementId rendered=${metrics.rendered} accepted=$accepted" }
            }.onFailure { log.w(it) { "render proof report failed, placement=$placementId" } }
        }
    }

    private companion object {
        const val CONFIG_ENABLED = "ad.render_proof.enabled"
        const val PLUGIN_ID = "ad_render_proof"
    }
}
