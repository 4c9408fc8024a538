/*
 * There are three outcomes: Same carries a fingerprint and the previous hosts, Different carries
 * mismatch text, and Unknown carries a reason.
 */
package com.yy.myuko.business.videodownload.source

internal sealed interface StructureReuseDecision {
    data class Same(
        val structureFingerprint: String,
        val previousHosts: String
    ) : StructureReuseDecision

    data class Different(val mismatch: String) : StructureReuseDecision

    data class Unknown(val reason: String) : StructureReuseDecision
}
