/*
 * Hardware attestation, reported once per process: a fresh challenge, the certificate chain of an
 * attested key from the device, reported with the device id over "security.hwAttest". Fail-open:
 * no hardware chain means no report, a failed report is only logged.
 */
package com.yy.myuko.shared.data.security.attestation

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.data.auth.AuthSessionManager
import kotlinx.atomicfu.atomic
import kotlinx.serialization.Serializable
import java.security.SecureRandom
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** 设备侧硬件证明：对 challenge 生成证明密钥，返回证书链（叶子在前）；设备不支持时为 null。 */
fun interface HwAttestationSource {
    /**
     * Both a null result and an empty list make the coordinator skip the report.
     */
    fun certificateChain(challenge: ByteArray): List<String>?
}

/**
 * The challenge is the Base64 form of the exact bytes given to the source. The chain is passed on
 * unchanged, and deviceId is null when the id could not be read or was blank.
 */
@Serializable
data class HwAttestationRequest(
    val deviceId: String? = null,
    val challenge: String,
    val certChain: List<String>,
)

/**
 * A reply without the accepted key decodes as false. The coordinator only logs this value.
 */
@Serializable
data class HwAttestationResult(
    val accepted: Boolean = false,
)

/** 硬件证明上报 API（"security.hwAttest"）。 */
class HwAttestationApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * Encodes the request with the shared RDIC params JSON and returns either a DomainError or the
     * decoded result.
     */
    suspend fun report(request: HwAttestationRequest): Either<DomainError, HwAttestationResult> =
        semanticInvoker.invokeSemantic(
            "security.hwAttest",
            getRdicParamsJson().encodeToString(HwAttestationRequest.serializer(), request),
            HwAttestationResult.serializer(),
            authSessionManager,
            true,
        )
}

/** 冷启一次性硬件证明上报（fail-open）：进程内 [started] 门闩，无证书链则不上报。 */
class HwAttestationCoordinator(
    private val api: HwAttestationApi,
    private val source: HwAttestationSource,
    private val deviceProvider: DeviceProvider,
) {
    /**
     * Starts false and is flipped once per coordinator instance. Later runOnce calls return at
     * once, even when the first run skipped the report or failed.
     */
    private val started = atomic(false)

    @OptIn(ExperimentalEncodingApi::class)
    suspend fun runOnce() {
        // compareAndSet lets exactly one concurrent caller through, and nothing here resets the
        // latch.
        if (!started.compareAndSet(expect = false, update = true)) return
        // Fresh random bytes on each run, so the chain is bound to a new challenge every time.
        val challenge = ByteArray(CHALLENGE_BYTES).also { SecureRandom().nextBytes(it) }
        val chain = source.certificateChain(challenge)
        if (chain.isNullOrEmpty()) {
            log.d { "hw attest 跳过：设备无硬件证明（fail-open）" }
            return
        }
        // A throwing or blank device id becomes null instead of stopping the report.
        val deviceId = runCatching { deviceProvider.deviceId }.getOrNull()?.ifBlank { null }
        // A Left result is only logged here; nothing is retried.
        api.report(HwAttestationRequest(deviceId, Base64.encode(challenge), chain))
            .onLeft { log.w { "hw attest 上报失败(fail-open): $it" } }
            .onRight { log.i { "hw attest reported accepted=${it.accepted}" } }
    }

    private companion object {
        /**
         * With 32 bytes, the padded Base64 challenge sent to the server is 44 characters long.
         */
        const val CHALLENGE_BYTES = 32
        val log = logger("HwAttest")
    }
}
