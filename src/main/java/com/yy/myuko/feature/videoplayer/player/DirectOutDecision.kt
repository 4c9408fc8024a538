/*
 * Decides whether rendering takes the direct-out path: decide runs the input through an ordered
 * chain of switches, user choice, SDK floor and denials, and separately works out which source
 * enables direct-out by default. Both results share one DirectOutDecision, so a reason and a
 * default source can be present together.
 */
package com.yy.myuko.feature.videoplayer.player

// direct-out 渲染路径决策：reason 非空表示不走 direct-out，defaultSource 非空表示默认开启及其来源。
data class DirectOutDecision(
    val reason: String?,    // non-null → 不走 direct-out 的原因
    val defaultSource: String?, // non-null → 默认开启的来源
) {
    /**
     * True only for reasons in the set, so user_gl, not_eligible and null are not counted as
     * forced.
     */
    val forcedGl: Boolean get() = reason in FORCED_GL_REASONS
    val defaultEligible: Boolean get() = defaultSource != null
    val defaultByRemote: Boolean get() = defaultSource == "remote"

    companion object {
        private val FORCED_GL_REASONS = setOf("remote_off", "debug_off", "sdk", "local_deny", "remote_deny")

        fun decide(input: DirectOutDecisionInput): DirectOutDecision {
            // Computed whatever the reason turns out to be, so for example remote_off together
            // with debugForce still reports source debug.
            val defaultSource = defaultSource(input)
            val reason = when {
                !input.remoteEnabled -> "remote_off"
                input.debugOff -> "debug_off"
                input.userMode == RenderMode.GL -> "user_gl"
                input.device.sdk < 24 -> "sdk"
                input.localDenied -> "local_deny"
                // A deny-rule match that throws counts as no match.
                runCatching { DirectOutDenyRule.matches(input.denyRaw, input.device) }.getOrDefault(false) -> "remote_deny"
                // An explicit DIRECT choice skips the default-source test but not the deny checks
                // above it.
                input.userMode == RenderMode.DIRECT -> null
                defaultSource != null -> null
                else -> "not_eligible"
            }
            return DirectOutDecision(reason = reason, defaultSource = defaultSource)
        }

        private fun defaultSource(input: DirectOutDecisionInput): String? = when {
            input.debugForce -> "debug"
            input.defaultPolicy == DirectOutDefaultPolicy.ALL && DirectOutEligibility.allPolicyApplies(input.device.sdk) -> "all"
            // Below SDK 27 only debug or all can supply a default, so remote and rollout never
            // apply there.
            input.device.sdk < 27 -> null
            DirectOutEligibility.ineligibleReason(
                input.device.sdk,
                input.isLowTier,
                input.legacySocs,
                false,
            ) == null -> "legacy"
            input.remoteAllowed -> "remote"
            isRolloutHit(input.deviceId, input.rolloutPct) -> "rollout"
            else -> null
        }

        fun isRolloutHit(deviceId: String, rolloutPct: Int): Boolean {
            // The bucket is 0..99 and must be below the percentage: at 30, buckets 0..29 hit and
            // bucket 30 misses.
            if (rolloutPct >= 100) return true
            if (rolloutPct <= 0) return false
            if (deviceId.isBlank()) return false
            return rolloutBucket(deviceId) < rolloutPct
        }

        // FNV-1a 32-bit，对 DirectOut 专用盐 + 设备 id 哈希，stable in [0,100)。
        fun rolloutBucket(deviceId: String): Int {
            // Trimming gives padded ids the same bucket.
            val salted = "direct_out:${deviceId.trim()}"
            var hash = 0x811C9DC5.toUInt()
            for (b in salted.encodeToByteArray()) {
                hash = (hash xor b.toUByte().toUInt()) * 0x01000193u
            }
            return (hash % 100u).toInt()
        }
    }
}
