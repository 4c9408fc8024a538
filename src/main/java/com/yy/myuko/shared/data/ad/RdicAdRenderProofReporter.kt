/*
 * Sends one render proof to the server through AdApi and reduces the outcome to a Boolean, logging
 * a warning on failure instead of passing the error on.
 */
package com.yy.myuko.shared.data.ad

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.ad.api.AdApi
import com.yy.myuko.shared.data.ad.api.AdRenderProofReportRequest
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderProof
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderProofReporter

/** [AdRenderProofReporter] over [AdApi]; a failed report is only logged. */
class RdicAdRenderProofReporter(
    private val api: AdApi,
) : AdRenderProofReporter {
    /**
     * Warnings from failed reports go out under this tag.
     */
    private val log = logger("AdRenderProof")

    /**
     * A null placementId or transId is sent as an empty string; every other field goes through
     * unchanged. A Left logs the error with the original placementId (null included) and returns
     * false. A Right returns true whatever the reply body holds.
     */
    override suspend fun report(proof: AdRenderProof): Boolean =
        api.reportRenderProof(
            AdRenderProofReportRequest(
                appId = proof.appId,
                deviceId = proof.deviceId,
                placementId = proof.placementId.orEmpty(),
                transId = proof.transId.orEmpty(),
                rendered = proof.rendered,
                frames = proof.frames,
                dwellMs = proof.dwellMs,
                nonce = proof.nonce,
                issuedAtMs = proof.issuedAtMs,
                sig = proof.sig,
            ),
        ).fold(
            ifLeft = { error ->
                log.w { "render proof report failed, placement=${proof.placementId} error=$error" }
                false
            },
            ifRight = { true },
        )
}
