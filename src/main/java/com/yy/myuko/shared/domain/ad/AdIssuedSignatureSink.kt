/*
 * Travels in a coroutine context so that code running an ad request can register a signature and a
 * deferred token claim, and a timeout handler can later end the request with them instead of a
 * bare timeout. onIssued keeps the newest non-empty signature, onClaimable and onSettling set and
 * clear the claim, and timeoutResult reads both. The claim is taken at most once, and every path
 * through timeoutResult returns a Left.
 */
package com.yy.myuko.shared.domain.ad

import arrow.core.Either
import arrow.core.left
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.core.platform.logger
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.time.TimeSource
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * 协程上下文元素：登记广告署名与领取 adToken 的挂起调用，供超时时带署名（及可能取到的 adToken）结束。
 *
 *   onClaimable → 登记领取调用
 *   onIssued    → 登记署名
 *   onSettling  → 清除领取调用
 */
class AdIssuedSignatureSink(
    private val slotCode: String = "",
    private val correlationId: String = "",
) : AbstractCoroutineContextElement(Key) {
    private val log = logger("AdIssuedSignatureSink")

    /**
     * The companion object is the context key, so the sink is looked up with
     * coroutineContext[AdIssuedSignatureSink].
     */
    companion object Key : CoroutineContext.Key<AdIssuedSignatureSink>

    /**
     * Each flow serves only as an atomic single-value slot; inside this class only its current
     * value is read, and nothing collects from it.
     */
    private val issued = MutableStateFlow<String?>(null)
    private val claimForToken = MutableStateFlow<(suspend () -> Either<DomainError, ClaimResult>)?>(null)

    /** 最近一次 onIssued 登记的署名（多次登记取最新者；未登记为 null）。 */
    val signature: String? get() = issued.value

    /** 登记领取 adToken 的挂起调用。 */
    fun onClaimable(claim: suspend () -> Either<DomainError, ClaimResult>) {
        claimForToken.value = claim
    }

    /** 登记署名，空串忽略。 */
    fun onIssued(signature: String) {
        if (signature.isNotEmpty()) issued.value = signature
    }

    /** 清除已登记的领取调用。 */
    fun onSettling() {
        claimForToken.value = null
    }

    /**
     * 超时结局：未登记署名返回 [AdError.Timeout]；否则在 [capMs] 内尝试领取一次 adToken，
     * 连同署名以 [AdError.TimedOutWithSignature] 返回。
     */
    suspend fun timeoutResult(
        capMs: Long = 3000L,
    ): Either<AdError, AdSuccess> {
        // With no signature there is nothing to report, so the claim stays registered and a plain
        // Timeout is returned.
        val sig = signature ?: return AdError.Timeout.left()
        val withPos = "slot=$slotCode correlationId=$correlationId"
        // The take-and-clear is atomic, so if timeoutResult runs twice, only the first call
        // attempts the claim and the second reports the signature alone.
        val claim = claimForToken.getAndUpdate { null } // 取走领取调用，只用一次
        if (claim == null) {
            log.i("timeout_claim5502 skip_no_claim $withPos")
            log.i("timeout_claim5502 resolve with signature only $withPos")
            return AdError.TimedOutWithSignature(sig).left()
        }
        log.i("timeout_claim5502 start $withPos capMs=$capMs")
        val startMark = TimeSource.Monotonic.markNow()
        // CancellationException 原样抛出，其余异常记日志后按无 adToken 处理
        val adToken = try {
            // withTimeoutOrNull turns an overrun of capMs into null, which is logged below as
            // fail_timeout; a Left or Right from the claim itself passes through unchanged.
            val answer = withTimeoutOrNull(capMs) { claim() }
            val elapsedMs = startMark.elapsedNow().inWholeMilliseconds
            when (answer) {
                null -> {
                    log.w("timeout_claim5502 fail_timeout $withPos capMs=$capMs elapsedMs=$elapsedMs")
                    null
                }
                is Either.Right -> {
                    // An empty adToken counts as absent, so the result carries null rather than an
                    // empty string.
                    val token = answer.value.adToken?.takeIf { it.isNotEmpty() }
                    if (token != null) log.i("timeout_claim5502 ok $withPos elapsedMs=$elapsedMs")
                    else log.w("timeout_claim5502 ok_no_token $withPos elapsedMs=$elapsedMs")
                    token
                }
                is Either.Left -> {
                    // HTTP errors log their status code; any other DomainError logs its class
                    // name.
                    val code = (answer.value as? DomainError.Network.Http)?.code?.toString()
                        ?: answer.value::class.simpleName
                    log.w("timeout_claim5502 fail_non200 $withPos code=$code elapsedMs=$elapsedMs")
                    null
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so the caller's cancellation is not swallowed; the timeout raised inside
            // withTimeoutOrNull never reaches here because that call returns null instead.
            throw e
        } catch (e: Exception) {
            log.w("timeout_claim5502 fail_exception $withPos error=${e::class.simpleName} elapsedMs=${startMark.elapsedNow().inWholeMilliseconds}")
            null
        }
        if (adToken != null) log.i("timeout_claim5502 resolve with adToken $withPos tokenLen=${adToken.length}")
        else log.i("timeout_claim5502 resolve with signature only $withPos")
        return AdError.TimedOutWithSignature(adSignature = sig, adToken = adToken).left()
    }
}
