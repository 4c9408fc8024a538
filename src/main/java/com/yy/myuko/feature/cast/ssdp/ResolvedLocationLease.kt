/*
 * Holds a resolved identity with its expiry time and tests whether an incoming identity refers to
 * the same resolution.
 */
package com.yy.myuko.feature.cast.ssdp

internal data class ResolvedLocationLease(
    val identity: ResolutionIdentity,
    val expiresAtMillis: Long,
) {
    /**
     * USNs must be equal, and boot and config IDs must match only when both sides have one, so
     * stored bootId 3 against incoming null matches, but 3 against 4 does not.
     */
    fun matches(incoming: ResolutionIdentity): Boolean =
        identity.usn == incoming.usn &&
            (incoming.bootId == null || identity.bootId == null || identity.bootId == incoming.bootId) &&
            (incoming.configId == null ||
                identity.configId == null ||
                identity.configId == incoming.configId)
}
