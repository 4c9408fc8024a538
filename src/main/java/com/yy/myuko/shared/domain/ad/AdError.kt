/*
 * Models each way a rewarded-video ad attempt can fail as a sealed hierarchy. A caller can branch
 * on the exact case and ask any instance for its user-facing text through userMessage. The two
 * credential properties default to null on the interface, and only the cases that carry them
 * override them, so adSignature or adToken can be read from any AdError without a cast. Cases with
 * a payload are data classes whose custom toString passes credential values through
 * redactedWithLength.
 */
package com.yy.myuko.shared.domain.ad

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.common.redactedWithLength

/**
 * 激励视频广告错误模型。
 *
 * 调用方据此决定给用户的提示文案（[userMessage]）。
 * 各子类的 toString 会对 ad_token / ad_signature / nonce 做脱敏处理，避免凭据进入日志。
 */
sealed interface AdError {

    /** 关联的 ad_signature；默认没有。 */
    val adSignature: String?
        get() = null

    /** 关联的 ad_token；默认没有。 */
    val adToken: String?
        get() = null

    /** 广告功能未开放。 */
    data object NotEnabled : AdError

    /** 今日次数已用完。 */
    data object QuotaExhausted : AdError

    /**
     * 用户关闭了广告。
     *
     * @property afterPlayEnded 是否在播放结束后关闭，决定提示文案。
     */
    data class UserClosed(
        override val adToken: String? = null,
        override val adSignature: String? = null,
        val afterPlayEnded: Boolean = false,
        val userAbandoned: Boolean = false,
    ) : AdError {
        /**
         * Replaces the generated data-class toString: the Boolean flags print as they are, while
         * both credentials go through redactedWithLength, which is called on nullable values here.
         */
        override fun toString(): String =
            "UserClosed(adToken=${adToken.redactedWithLength()}, adSignature=${adSignature.redactedWithLength()}, afterPlayEnded=$afterPlayEnded, userAbandoned=$userAbandoned)"
    }

    /** 暂时没有可观看的广告。 */
    data class NoFill(
        override val adToken: String? = null,
        override val adSignature: String? = null,
    ) : AdError {
        /**
         * With the default arguments, both credentials are null and still go through
         * redactedWithLength.
         */
        override fun toString(): String =
            "NoFill(adToken=${adToken.redactedWithLength()}, adSignature=${adSignature.redactedWithLength()})"
    }

    /**
     * 广告加载失败。
     *
     * @property message 错误描述。
     */
    data class LoadFailed(
        private val message: String,
        override val adToken: String? = null,
        override val adSignature: String? = null,
    ) : AdError {
        /**
         * The private message still appears verbatim in this output, and only the credentials are
         * redacted.
         */
        override fun toString(): String =
            "LoadFailed(message=$message, adToken=${adToken.redactedWithLength()}, adSignature=${adSignature.redactedWithLength()})"
    }

    /** 网络失败。 */
    data class NetworkError(private val cause: DomainError) : AdError

    /** 广告准备中。 */
    data object Preparing : AdError

    /** 已有广告正在播放。 */
    data object AnotherAdActive : AdError

    /** 广告尚未准备好（初始化未完成）。 */
    data object InitNotReady : AdError

    /** 广告位配置有误。 */
    data class SlotMisconfigured(val reason: String) : AdError {
        /**
         * reason carries no credential and prints unchanged.
         */
        override fun toString(): String = "SlotMisconfigured(reason=$reason)"
    }

    /** 广告停留时间过长，本次奖励凭据已失效。 */
    data class CredentialExpired(override val adSignature: String?) : AdError {
        /**
         * adSignature may be null even though this case describes an expired credential.
         */
        override fun toString(): String = "CredentialExpired(adSignature=${adSignature.redactedWithLength()})"
    }

    /** 超时，但已拿到 adSignature。 */
    data class TimedOutWithSignature(
        override val adSignature: String,
        override val adToken: String? = null,
    ) : AdError {
        /**
         * Overrides adSignature with a non-null String, narrowing the interface's String?, so this
         * case always holds a signature while adToken stays optional.
         */
        override fun toString(): String = "TimedOutWithSignature(adSignature=${adSignature.redactedWithLength()}, adToken=${adToken.redactedWithLength()})"
    }

    /** 超时，且没有 adSignature。 */
    data object Timeout : AdError

    /**
     * 广告播放出错。
     *
     * @property message 错误描述。
     */
    data class PlayFailed(
        private val message: String,
        override val adToken: String? = null,
        override val adSignature: String? = null,
    ) : AdError {
        /**
         * Follows the same rule as LoadFailed: the message prints in clear and the credentials are
         * redacted.
         */
        override fun toString(): String =
            "PlayFailed(message=$message, adToken=${adToken.redactedWithLength()}, adSignature=${adSignature.redactedWithLength()})"
    }

    /**
     * 奖励任务被拒绝；[message] 非空白时直接展示给用户。
     */
    data class PreparedRejected(val message: String) : AdError

    /**
     * 发奖被明确拒绝；[message] 非空白时直接展示给用户。
     */
    data class ClaimRejected(
        private val code: Int,
        val message: String,
        override val adSignature: String?,
    ) : AdError {
        /**
         * code is private and shows up only in this output, printed next to the message and the
         * redacted signature.
         */
        override fun toString(): String =
            "ClaimRejected(code=$code, message=$message, adSignature=${adSignature.redactedWithLength()})"
    }

    /**
     * 发奖时网络不可用。
     */
    data class ClaimNoNetwork(
        private val cause: DomainError,
        override val adSignature: String?,
    ) : AdError {
        /**
         * cause prints through its own toString, and only adSignature is redacted.
         */
        override fun toString(): String =
            "ClaimNoNetwork(cause=$cause, adSignature=${adSignature.redactedWithLength()})"
    }

    /**
     * 发奖结果无法确认，奖励稍后到账。
     */
    data class ClaimResultUncertain(
        val nonce: String,
        val cause: DomainError,
        override val adSignature: String?,
    ) : AdError {
        /**
         * nonce is redacted too, so it is handled like the credentials.
         */
        override fun toString(): String =
            "ClaimResultUncertain(nonce=${nonce.redactedWithLength()}, cause=$cause, adSignature=${adSignature.redactedWithLength()})"
    }

    /** 当前错误给用户看的提示文案。 */
    fun userMessage(): String = when (this) {
        // The when has no else branch, so adding a subtype to the sealed interface breaks
        // compilation until it gets a text here; data objects match by equality, data classes by
        // is.
        NotEnabled -> "这个功能暂未开放"
        Preparing -> "广告准备中，请稍候"
        // Further down, NoFill and LoadFailed share one text, and UserClosed picks its text only
        // from afterPlayEnded, so userAbandoned never changes it.
        QuotaExhausted -> "今天次数用完了，明天再来"
        is NoFill -> "暂时没有可观看的视频，请稍后再试"
        is LoadFailed -> "暂时没有可观看的视频，请稍后再试"
        is PlayFailed -> "广告播放出错，请重试"
        is UserClosed -> if (afterPlayEnded) "这次广告没能成功发奖，换一条再试试吧" else "这次没领到奖励，再看一次试试"
        is NetworkError -> "没有网络，请检查后重试"
        AnotherAdActive -> "有广告正在播放，请稍后"
        InitNotReady -> "广告还没准备好，请稍后"
        is SlotMisconfigured -> "广告暂时打不开，请稍后再试"
        is CredentialExpired -> "广告停留时间过长，本次奖励已失效，请重新观看"
        // Both timeout cases show the same text whether or not a signature was obtained; below, a
        // blank message such as "  " falls back to the fixed default through ifBlank.
        Timeout, is TimedOutWithSignature -> "广告加载超时，请重试"
        is PreparedRejected -> message.ifBlank { "奖励任务暂不可用" }
        is ClaimResultUncertain -> "奖励确认中，稍后到账"
        is ClaimNoNetwork -> "网络不可用，请检查网络后重试"
        is ClaimRejected -> message.ifBlank { "本次奖励未发放，请稍后再试" }
    }
}
