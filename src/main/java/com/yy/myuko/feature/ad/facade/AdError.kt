/*
 * Defines the closed set of ad failures, each exposing a readable description. Load and Show
 * errors also implement Diagnostic: their category drives the defaults for the retryable flag and
 * retry disposition, fixed when the value is built. The other cases report client, placement,
 * platform and session-state problems with fixed or interpolated text. Because the interface is
 * sealed, a when over AdError can cover every case without an else branch.
 */
package com.yy.myuko.feature.ad.facade

sealed interface AdError {
    val description: String

    enum class Stage { Load, Show, Preload, Initialize, Source }

    enum class Category {
        NoFill,
        Network,
        Timeout,
        AlreadyLoading,
        RateLimited,
        NotReady,
        Expired,
        InvalidRequest,
        Initialization,
        AdapterLoad,
        AdapterShow,
        Unknown,
    }

    enum class RetryDisposition {
        RetryWithBackoff,
        DiscardAndRecreate,
        DoNotRetry,
        WaitForInFlight,
    }

    /**
     * Defaults refer to earlier parameters, so rawCode copies code and retryable follows category
     * unless given. For example, a category of AlreadyLoading yields retryable true with
     * WaitForInFlight, while InvalidRequest yields retryable false with DoNotRetry.
     */
    data class Load(
        val code: String? = null,
        private val message: String,
        val adnMessages: String = "",
        override val category: Category = Category.Unknown,
        private val stage: Stage = Stage.Load,
        private val provider: String = "unknown",
        private val rawCode: String? = code,
        private val rawMessage: String = message,
        private val retryable: Boolean = category != Category.InvalidRequest && category != Category.Initialization,
        private val retryDisposition: RetryDisposition = when (category) {
            /**
             * A load already in progress gets WaitForInFlight rather than a fresh attempt.
             */
            Category.AlreadyLoading -> RetryDisposition.WaitForInFlight
            Category.InvalidRequest, Category.Initialization -> RetryDisposition.DoNotRetry
            /**
             * Expired or NotReady ads are thrown away and rebuilt; all other load categories fall
             * back to backoff.
             */
            Category.Expired, Category.NotReady -> RetryDisposition.DiscardAndRecreate
            else -> RetryDisposition.RetryWithBackoff
        },
    ) : AdError, Diagnostic {
        // The message parameter is private, so callers read it through description. Data class
        // equality still compares every constructor property, private ones included.
        override val description: String = message
    }

    /**
     * Show failures never default to backoff. Any category other than InvalidRequest or
     * Initialization gets DiscardAndRecreate.
     */
    data class Show(
        val code: String? = null,
        private val message: String,
        val adnMessages: String = "",
        override val category: Category = Category.Unknown,
        private val stage: Stage = Stage.Show,
        private val provider: String = "unknown",
        private val rawCode: String? = code,
        private val rawMessage: String = message,
        private val retryable: Boolean = category != Category.InvalidRequest,
        private val retryDisposition: RetryDisposition = when (category) {
            Category.InvalidRequest, Category.Initialization -> RetryDisposition.DoNotRetry
            else -> RetryDisposition.DiscardAndRecreate
        },
    ) : AdError, Diagnostic {
        override val description: String = message
    }

    data class Backend(
        val code: String? = null,
        private val message: String,
    ) : AdError {
        override val description: String = message
    }

    /**
     * Load and Show implement this, so a category is available for exactly those two errors.
     */
    sealed interface Diagnostic {
        val category: Category
    }

    data class Initialization(
        val code: String? = null,
        private val message: String,
    ) : AdError {
        override val description: String = message
    }

    data object AlreadyInitialized : AdError {
        override val description = "广告客户端已使用其他配置初始化"
    }

    data class ClientNotReady(private val state: AdClientState) : AdError {
        override val description = "广告客户端尚未就绪：$state"
    }

    data object ClientShutdown : AdError {
        override val description = "广告客户端已经关闭"
    }

    data class InvalidPlacement(private val placementId: String) : AdError {
        /**
         * The text is fixed and does not include placementId.
         */
        override val description = "广告位不能为空"
    }

    data class PlatformUnsupported(private val type: AdType) : AdError {
        override val description = "当前平台不支持 $type"
    }

    data class Unsupported(private val type: AdType) : AdError {
        override val description = "当前广告实现不支持 $type"
    }

    data class InvalidSessionTransition(
        private val current: AdSessionState,
        private val target: AdSessionState,
    ) : AdError {
        override val description = "会话不能从 $current 迁移到 $target"
    }

    data class InvalidSessionState(
        private val state: AdSessionState,
        private val command: AdSessionCommand,
    ) : AdError {
        override val description = "$state 状态不接受 $command 命令"
    }

    data object SessionDestroyed : AdError {
        override val description = "广告会话已经销毁"
    }
}
