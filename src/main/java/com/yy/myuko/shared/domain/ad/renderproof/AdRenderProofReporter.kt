package com.yy.myuko.shared.domain.ad.renderproof

/** Sends an [AdRenderProof] to the server; true when it was accepted. */
interface AdRenderProofReporter {
    suspend fun report(proof: AdRenderProof): Boolean
}

/** Reports nothing (no reporter bound). */
object NoopAdRenderProofReporter : AdRenderProofReporter {
    override suspend fun report(proof: AdRenderProof): Boolean = false
}
