package com.yy.myuko.shared.domain.ad.renderproof

/** Signs the canonical text of an [AdRenderProof]; null when no signature can be made. */
fun interface AdRenderProofSigner {
    fun sign(blob: String): String?
}
