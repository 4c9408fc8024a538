package com.yy.myuko.api.heartbeat.probe

/**
 * Deterministic, synchronous verification of a node's [HeartbeatProbeBlock] against the op's
 * [ProbeChallenge] and a read-only [ProbeKeyProvider] snapshot.
 *
 * Rules enforced:
 *  - no block, an unknown top-level `v`, no verifier or no keys -> UNVERIFIED, NOT a failure;
 *  - missing `v`, or `v==1` with missing/malformed signed fields, a bad signature, or an unknown `kid` -> FAILED;
 *  - nonce / appId / target mismatch or ts outside the +-[windowMs] window -> FAILED.
 */
class HeartbeatProbeVerifier(
    private val appId: String,
    private val keys: ProbeKeyProvider,
    private val signatureVerifier: ProbeSignatureVerifier?,
    private val nowMs: () -> Long,
    private val windowMs: Long = 300_000,
) {

    fun verify(challenge: ProbeChallenge, block: HeartbeatProbeBlock?): ProbeVerdict {
        // 1. No block at all -> unverified.
        if (block == null) return ProbeVerdict.Unverified(ProbeUnverifiedReason.NO_PROBE_BLOCK)
        // 2. Version gate. Unknown `v` => unverified, missing `v` => malformed.
        when (block.v) {
            1 -> Unit
            null -> return ProbeVerdict.Failed(ProbeFailure.MALFORMED)
            else -> return ProbeVerdict.Unverified(ProbeUnverifiedReason.UNSUPPORTED_VERSION)
        }
        val verifier = signatureVerifier
            ?: return ProbeVerdict.Unverified(ProbeUnverifiedReason.NO_VERIFIER)
        // 3. Fetch the key snapshot.
        //    A provider that throws degrades to "no keys", never crashes the probe.
        val keySet = runCatching { keys.keys() }.getOrDefault(emptyList())
        // This runs before the signed fields are parsed, so with no keys even a malformed v1 block
        // is UNVERIFIED rather than FAILED.
        if (keySet.isEmpty()) return ProbeVerdict.Unverified(ProbeUnverifiedReason.NO_KEYS)
        // 4. Signed fields present + unambiguous -> else malformed.
        val f = SignedFields.of(block) ?: return ProbeVerdict.Failed(ProbeFailure.MALFORMED)
        // 5. base64url-no-pad decode sig; fail-closed malformed on error.
        val sig = base64UrlNoPadDecodeOrNull(f.sig)
        // A signature that decodes but is not exactly 64 bytes is MALFORMED, not BAD_SIGNATURE,
        // and never reaches the verifier.
        if (sig == null || sig.size != 64) return ProbeVerdict.Failed(ProbeFailure.MALFORMED)
        // 6. Resolve the pinned key by kid; unknown kid or an undecodable key fails closed.
        val key = keySet.firstOrNull { it.kid == f.kid }
            ?: return ProbeVerdict.Failed(ProbeFailure.UNKNOWN_KID)
        // A matching kid whose key does not decode to 32 bytes reports UNKNOWN_KID, the same as a
        // missing kid.
        val pubBytes = base64UrlNoPadDecodeOrNull(key.pub)
            ?.takeIf { it.size == 32 }
            ?: return ProbeVerdict.Failed(ProbeFailure.UNKNOWN_KID)
        // 7. Verify the signature over the byte-exact canonical string.
        val valid = runCatching { verifier.verify(pubBytes, f.canonical().encodeToByteArray(), sig) }
            .getOrDefault(false)
        // A verifier that throws counts as an invalid signature.
        if (!valid) return ProbeVerdict.Failed(ProbeFailure.BAD_SIGNATURE)
        // 8. Freshness / binding checks only after the signature proves authenticity.
        if (f.nonce != challenge.nonce) return ProbeVerdict.Failed(ProbeFailure.NONCE_MISMATCH)
        // appId is checked against this verifier's own appId, not against a challenge field.
        if (f.appId != appId) return ProbeVerdict.Failed(ProbeFailure.APP_ID_MISMATCH)
        if (f.target != challenge.target) return ProbeVerdict.Failed(ProbeFailure.TARGET_MISMATCH)
        // A future ts gives a positive skew and a past one a negative skew; e.g. ts 1_000_400_000
        // at now 1_000_000_000 gives skew 400_000, beyond the default 300_000.
        val skew = f.ts - nowMs()
        // Both bounds are inclusive: a skew of exactly ±windowMs passes, and ±(windowMs + 1)
        // fails.
        if (skew > windowMs || skew < -windowMs) return ProbeVerdict.Failed(ProbeFailure.TS_OUT_OF_WINDOW)
        // 9. Verified; node identity, advisory gw and depsOk are carried.
        return ProbeVerdict.Verified(nodeId = f.nodeId, gw = f.gw, depsOk = f.depsOk)
    }

    /** The signed fields of a block, extracted with the fail-closed missing-field rule. */
    data class SignedFields(
        val appId: String,
        val nonce: String,
        val ts: Long,
        val target: String,
        val nodeId: String,
        val gw: String,
        val depsOk: Boolean,
        val cfgVer: Long,
        val keyVer: Long,
        val kid: String,
        val sig: String,
    ) {
        /**
         * The argument order fixes the signed bytes, so reordering makes every existing signature
         * fail.
         */
        fun canonical(): String = probeCanonicalString(
            appId, nonce, ts, target, nodeId, gw, depsOk, cfgVer, keyVer, kid,
        )

        companion object {
            /** Returns null when any of the 11 signed fields is missing, or any signed TEXT field
             *  contains an LF (signed frames are LF-joined, so an LF would forge a line). */
            fun of(b: HeartbeatProbeBlock): SignedFields? {
                val f = SignedFields(
                    appId = b.appId ?: return null,
                    nonce = b.nonce ?: return null,
                    ts = b.ts ?: return null,
                    target = b.target ?: return null,
                    nodeId = b.nodeId ?: return null,
                    gw = b.gw ?: return null,
                    depsOk = b.depsOk ?: return null,
                    cfgVer = b.cfgVer ?: return null,
                    keyVer = b.keyVer ?: return null,
                    kid = b.kid ?: return null,
                    sig = b.sig ?: return null,
                )
                // ts, depsOk, cfgVer and keyVer render as digits or "1"/"0" and cannot hold an LF;
                // sig is not part of the canonical string.
                val textFields = listOf(f.appId, f.nonce, f.target, f.nodeId, f.gw, f.kid)
                // A tampered field MUST NOT inject an LF.
                if (textFields.any { '\n' in it }) return null
                return f
            }
        }
    }
}

/** The LF-joined, versioned string a probe block's signature covers. */
fun probeCanonicalString(
    appId: String,
    nonce: String,
    ts: Long,
    target: String,
    nodeId: String,
    gw: String,
    depsOk: Boolean,
    cfgVer: Long,
    keyVer: Long,
    kid: String,
): String = listOf(
    "hb-probe-v1",
    appId,
    nonce,
    ts.toString(),
    target,
    nodeId,
    gw,
    if (depsOk) "1" else "0",
    cfgVer.toString(),
    keyVer.toString(),
    kid,
).joinToString("\n")
