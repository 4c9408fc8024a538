/*
 * Runs one risk collection cycle: it sets the nonce and issue time, gathers script values and a
 * secure-signal snapshot, builds a report, uploads it, and returns everything with the error tags.
 * The steps run in order. A failed step adds a tag like "collect:SomeException" and falls back to
 * empty or null, so later steps still run.
 */
package com.yy.myuko.feature.riskcollector

import java.util.concurrent.CancellationException

class DefaultRiskCollectorEngine(
    private val runner: RiskScriptRunner,
    private val secure: SecureSignalProvider,
    private val reporter: RiskReporter,
    private val clock: RiskClock,
    private val nonce: NonceSource
) : RiskCollectorEngine {

    override suspend fun runCycle(script: RiskScript, context: RiskCollectContext): RiskCycleResult {
        val errors = mutableListOf<String>()
        // A blank or whitespace-only nonce, such as "  ", is replaced by a fresh one from the
        // nonce source.
        val resolvedNonce = context.challengeNonce.ifBlank { nonce.next() }
        // issuedAtMillis is always overwritten with the clock's current time, so the caller's
        // value is discarded.
        val contextWithNonce = context.copy(
            challengeNonce = resolvedNonce,
            issuedAtMillis = clock.nowMillis()
        )

        // Cancellation is propagated; any other failure is recorded and the step falls back.
        val collected = runCatching { runner.collect(script, contextWithNonce) }
            .onFailure { if (it is CancellationException) throw it }
            .onFailure { errors.add("collect:${it::class.simpleName ?: "error"}") }
            .getOrNull() ?: emptyMap()

        val secureSnapshot = runCatching { secure.snapshot() }
            .onFailure { if (it is CancellationException) throw it }
            .onFailure { errors.add("secure:${it::class.simpleName ?: "error"}") }
            .getOrNull() ?: emptyMap()

        // The report copies the errors gathered so far, so an upload failure shows only in the
        // cycle result's errors, not in the uploaded report.
        val report = RiskReport(
            scriptId = script.id,
            scriptVersion = script.version,
            appId = contextWithNonce.appId,
            deviceId = contextWithNonce.deviceId,
            platform = contextWithNonce.platform,
            sdkVersion = contextWithNonce.sdkVersion,
            challengeNonce = contextWithNonce.challengeNonce,
            collectedAtMillis = contextWithNonce.issuedAtMillis,
            scriptSignals = collected,
            secureSignals = secureSnapshot,
            collectErrors = errors.toList()
        )

        val response = runCatching { reporter.upload(report) }
            .onFailure { if (it is CancellationException) throw it }
            .onFailure { errors.add("upload:${it::class.simpleName ?: "error"}") }
            .getOrNull()

        // uploadFailed comes from the missing response, not from the error list.
        return RiskCycleResult(
            report = report,
            response = response,
            uploadFailed = response == null,
            errors = errors.toList()
        )
    }
}
