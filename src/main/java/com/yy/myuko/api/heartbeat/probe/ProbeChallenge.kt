package com.yy.myuko.api.heartbeat.probe

import kotlinx.serialization.json.JsonPrimitive

/**
 * The per-op CHALLENGE the device sends on a nodes request.
 *
 *  - [ProbeChallenge.create] builds a 16-byte nonce from the supplied random source and validates
 *    [target] via [isOpaqueNodeTag]. It does not store nonces: echo correctness is proved by the
 *    node signing the nonce inside the signed canonical string, so verification is stateless.
 *  - [requestFields] emits the 4 `probe*` extension props for the request.
 */
data class ProbeChallenge(
    /** 16 random bytes, base64url no-pad — the echo-binding value. */
    val nonce: String,
    private val ts: Long,
    /** The opaque node tag the op targeted. */
    val target: String,
    private val kind: ProbeKind,
) {
    /** The 4 `probe*` entries to merge into the request's extra fields. */
    fun requestFields(): Map<String, JsonPrimitive> = mapOf(
        "probeNonce" to JsonPrimitive(nonce),
        "probeTs" to JsonPrimitive(ts),
        "probeTarget" to JsonPrimitive(target),
        "probeKind" to JsonPrimitive(kind.wire),
    )

    companion object {
        /**
         * Build a fresh per-op challenge for [target]. [random] supplies the nonce bytes; the
         * nonce is base64url no-pad encoded. A target that is not an opaque node tag becomes "".
         */
        fun create(target: String, kind: ProbeKind, ts: Long, random: (Int) -> ByteArray): ProbeChallenge {
            // 16 bytes encode to 22 base64url characters without padding.
            val raw = random(16)
            // A random source returning any other length throws instead of producing a nonce of a
            // different size.
            require(raw.size == 16) { "probe nonce must be 16 bytes" }
            // Validate the target so a malformed tag can't reach the wire.
            val nonce = base64UrlNoPad(raw)
            // The verifier compares the signed target to this value, so a rejected target must be
            // echoed back as "".
            return ProbeChallenge(nonce = nonce, ts = ts, target = target.takeIf(::isOpaqueNodeTag) ?: "", kind = kind)
        }
    }
}
