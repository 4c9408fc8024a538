package com.yy.myuko.shared.domain.ad

import com.yy.myuko.shared.domain.common.redactedWithLength

/**
 * Result of a successful ad watch.
 *
 * `adToken` and `adSignature` are nullable and are redacted in [toString].
 *
 * The four variants:
 * - [Recorded]: success with a `nonce`, no reward payload.
 * - [Rewarded]: success with a reward payload (`amount`/`rewardType`).
 * - [PendingReward]: success but the reward is still pending (carries `nonce` and an optional `message`).
 * - [GuestWatched]: only the ad token and signature.
 */
sealed interface AdSuccess {
    /** Optional ad token. */
    val adToken: String?

    /** Optional ad signature. */
    val adSignature: String?

    data class Recorded(
        override val adToken: String?,
        override val adSignature: String?,
        val nonce: String,
    ) : AdSuccess {
        // Overrides the data-class default, which would print token, signature and nonce in full.
        override fun toString(): String =
            "Recorded(adToken=${adToken.redactedWithLength()}, " +
                "adSignature=${adSignature.redactedWithLength()}, " +
                "nonce=${nonce.redactedWithLength()})"
    }

    /**
     * Only amount and rewardType are required; the rest take defaults, so a reward can be built
     * without token or signature.
     */
    data class Rewarded(
        val amount: Long,
        val rewardType: String,
        override val adToken: String? = null,
        override val adSignature: String? = null,
        val nonce: String = "",
    ) : AdSuccess {
        /**
         * Amount and reward type are printed as-is; only token, signature and nonce are redacted.
         */
        override fun toString(): String =
            "Rewarded(amount=$amount, rewardType=$rewardType, " +
                "adToken=${adToken.redactedWithLength()}, " +
                "adSignature=${adSignature.redactedWithLength()}, " +
                "nonce=${nonce.redactedWithLength()})"
    }

    data class PendingReward(
        val nonce: String,
        override val adToken: String? = null,
        override val adSignature: String? = null,
        val message: String? = null,
    ) : AdSuccess {
        /**
         * The message is printed unredacted, unlike the nonce, token and signature.
         */
        override fun toString(): String =
            "PendingReward(nonce=${nonce.redactedWithLength()}, " +
                "adToken=${adToken.redactedWithLength()}, " +
                "adSignature=${adSignature.redactedWithLength()}, " +
                "message=$message)"
    }

    data class GuestWatched(
        override val adToken: String?,
        override val adSignature: String?,
    ) : AdSuccess {
        /**
         * Redacted like the other variants; this one has no nonce to print.
         */
        override fun toString(): String =
            "GuestWatched(adToken=${adToken.redactedWithLength()}, " +
                "adSignature=${adSignature.redactedWithLength()})"
    }
}
