/*
 * Signs and sends one report per link. The assembly becomes a request for a source, the chosen
 * signer signs its canonical payload, and the signature is filled in. The wire body then goes to
 * the sender. Results come back as LinkOutcome, and failures go to onError instead of being
 * thrown.
 */
package com.yy.myuko.feature.riskcollector.fourlink

import kotlin.coroutines.cancellation.CancellationException

/**
 * 链路上报入口：用指定签名器对 [FourLinkReportAssembly] 生成的请求加签，再经 [FourLinkReportSender] 发送。
 *
 * - [soSigner]   可为空。
 * - [javaSigner] → Java `reportViaJava` 使用（默认 [DecoyJavaReportSigner]）。
 */
class FourLinkReporter(
    private val sender: FourLinkReportSender,
    private val soSigner: FourLinkReportSigner? = null,
    private val javaSigner: FourLinkReportSigner = DecoyJavaReportSigner,
    /** 异常回调（用于接入宿主日志）；留空则静默丢弃 */
    private val onError: (String) -> Unit = {}
) {

    enum class LinkOutcome { SENT, FAILED, SKIPPED }

    /**
     * 对一条链路执行：合成请求 -> 用该链路签名器签名 -> 装配请求体 -> 发送。
     * 任一步失败仅经 onError 记录并返回 FAILED，除协程取消外绝不抛出，也**不重试**。
     */
    private suspend fun sign(
        asm: FourLinkReportAssembly,
        source: ReportSource,
        signer: FourLinkReportSigner
    ): LinkOutcome = try {
        val req = asm.toRequest(source)
        // sig = sign(canonicalSigningPayload)
        val sig = signer.sign(req.canonicalSigningPayload())

        // A null or blank signature means nothing is sent and the result is SKIPPED, whereas a
        // sender returning false gives FAILED.
        if (sig.isNullOrBlank()) {       // 无签名 -> 跳过
            onError("signer returned no sig for source=${source.wire}, skip")
            LinkOutcome.SKIPPED
        } else {
            // 回填签名后装配请求体并发送
            val wire = req.withReportSig(sig).toWireBody()
            if (sender.send(wire)) LinkOutcome.SENT else LinkOutcome.FAILED
        }
    } catch (e: CancellationException) {
        // Must come before the Throwable catch, which would otherwise turn cancellation into
        // FAILED.
        throw e
    } catch (t: Throwable) {
        // Only the exception's class name is passed to onError, not its message.
        onError("report source=${source.wire} failed: ${t::class.simpleName}")
        LinkOutcome.FAILED
    }

    /** Java 链路上报（`javaSigner`）。 */
    suspend fun reportViaJava(asm: FourLinkReportAssembly): LinkOutcome =
        sign(asm, ReportSource.JAVA, javaSigner)

}
