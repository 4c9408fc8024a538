/*
 * Models each player failure as a subtype of one sealed class. Every subtype carries a numeric
 * code, a user-facing message built from its constructor argument, and a retry flag, so callers
 * can branch on the type or read the fields. Most subtypes fix the retry flag. HttpError derives
 * it from the status, and PlaybackFailed adds engine details. The companion object sorts errors by
 * searching the message for a "[no-fallback:<reason>]" tag that withNoFallbackMark appends, so the
 * tag must already be in the message text for isPermanentFailure and isSourceFailing to see it.
 */
package com.garlenex.player

/**
 * 朱雀播放器统一错误类型（sealed class）。
 *
 * 按错误码分层：
 * - 网络层（1000+）
 * - 解复用层（2000+）—— 格式层面
 * - DRM 层（3000+）—— 授权层面
 * - SDK 层（4000+）—— 模块/权限
 * - 播放器层（5000+）
 * - 清单 / 探测层（6000+）
 * - Lua 脚本层（7000+）
 *
 * 取值字段：
 * - `code`：错误码
 * - `message`：用户可见错误消息（中文）
 * - `isRetryable`：是否可重试
 */
sealed class GarlenexError(
    val code: Int,
    val message: String,
    val isRetryable: Boolean = false,
) {
    // ============================================================
    // 网络层（1xxx）
    // ============================================================

    /** 网络请求超时 */
    class NetworkTimeout(url: String) : GarlenexError(
        code = 1001,
        message = "请求超时: $url",
        isRetryable = true,
    )

    /** 网络不可达 */
    object NetworkUnreachable : GarlenexError(
        code = 1002,
        message = "网络不可用",
        isRetryable = true,
    )

    /** 网络不可用（附详情） */
    class NetworkLost(detail: String) : GarlenexError(
        code = 1002,
        message = "网络不可用: $detail",
        isRetryable = true,
    )

    /** HTTP 错误响应（5xx 可重试） */
    class HttpError(status: Int) : GarlenexError(
        code = 1003,
        message = "HTTP $status",
        isRetryable = status >= 500,
    )

    /** 所有播放源均不可用 */
    object AllSourcesFailed : GarlenexError(
        code = 1004,
        message = "所有源均不可用",
        isRetryable = false,
    )

    /** 蜂窝网络播放需用户确认 */
    object CellularConfirmRequired : GarlenexError(
        code = 1005,
        message = "蜂窝网络播放需用户确认",
        isRetryable = false,
    )

    // ============================================================
    // 解复用层（2xxx）
    // ============================================================

    /** 解码器初始化失败 */
    class DecoderInitFailed(codec: String) : GarlenexError(
        code = 2001,
        message = "解码器初始化失败: $codec",
        isRetryable = true,
    )

    /** 解码失败 */
    class DecodeFailed(detail: String) : GarlenexError(
        code = 2002,
        message = "解码失败: $detail",
        isRetryable = true,
    )

    /** 不支持的格式 */
    class UnsupportedFormat(format: String) : GarlenexError(
        code = 2003,
        message = "不支持的格式: $format",
        isRetryable = false,
    )

    // ============================================================
    // DRM 层（3xxx）
    // ============================================================

    /** DRM Token 过期 */
    object DrmTokenExpired : GarlenexError(
        code = 3001,
        message = "DRM Token 已过期",
        isRetryable = false,
    )

    /** DRM Token 无效 */
    object DrmTokenInvalid : GarlenexError(
        code = 3002,
        message = "DRM Token 无效",
        isRetryable = false,
    )

    /** DRM 设备数超限 */
    object DrmDeviceLimitExceeded : GarlenexError(
        code = 3003,
        message = "设备数超限",
        isRetryable = false,
    )

    /** DRM 密钥获取失败 */
    object DrmKeyFetchFailed : GarlenexError(
        code = 3004,
        message = "密钥获取失败",
        isRetryable = false,
    )

    /** DRM 分片解密失败 */
    object DrmDecryptFailed : GarlenexError(
        code = 3005,
        message = "分片解密失败",
        isRetryable = false,
    )

    // ============================================================
    // SDK 层（4xxx）—— 模块 / 权限
    // ============================================================

    /** SDK 授权无效 */
    class LicenseInvalid(detail: String) : GarlenexError(
        code = 4001,
        message = "SDK 授权无效: $detail",
        isRetryable = false,
    )

    /** P2P 初始化失败 */
    object P2PInitFailed : GarlenexError(
        code = 4001,
        message = "P2P 初始化失败",
        isRetryable = true,
    )

    /** P2P 信令断开 */
    object P2PSignalDisconnected : GarlenexError(
        code = 4002,
        message = "P2P 信令断开",
        isRetryable = true,
    )

    // ============================================================
    // 播放器层（5xxx）
    // ============================================================

    /** 播放器未初始化 */
    object PlayerNotInitialized : GarlenexError(
        code = 5001,
        message = "播放器未初始化",
        isRetryable = false,
    )

    /** 无效的播放地址 */
    object InvalidPlayUrl : GarlenexError(
        code = 5002,
        message = "无效的播放地址",
        isRetryable = false,
    )

    /** 播放失败；可携带凭证挂起标记与底层引擎的名称和错误码 */
    class PlaybackFailed @JvmOverloads constructor(
        detail: String,
        val credentialHold: Boolean = false,
        val engineName: String? = null,
        val engineErrorCode: Int? = null,
    ) : GarlenexError(
        code = 5003,
        message = "播放失败: $detail",
        isRetryable = false,
    ) {
        // Computed on every read by passing engineName and engineErrorCode to
        // isEngineNetworkErrorCode, so either may be null when no engine details were given. The
        // result is never stored.
        val isEngineNetworkError: Boolean
            get() = isEngineNetworkErrorCode(engineName, engineErrorCode)
    }

    // ============================================================
    // 清单 / 探测错误（6xxx）
    // ============================================================

    /** 清单解析失败 */
    class ManifestParseFailed(url: String) : GarlenexError(
        code = 6001,
        message = "清单解析失败: $url",
        isRetryable = false,
    )

    /** M3U8 嵌套层级过深 */
    object NestedTooDeep : GarlenexError(
        code = 6002,
        message = "M3U8 嵌套层级过深",
        isRetryable = false,
    )

    /** 重定向次数过多 */
    object RedirectTooMany : GarlenexError(
        code = 6003,
        message = "重定向次数过多",
        isRetryable = false,
    )

    /** 私有清单签名校验失败 */
    object PrivateManifestInvalid : GarlenexError(
        code = 6004,
        message = "私有清单签名校验失败",
        isRetryable = false,
    )

    /** 设备不支持任何可用编码 */
    object NoCompatibleCodec : GarlenexError(
        code = 6005,
        message = "设备不支持任何可用编码",
        isRetryable = false,
    )

    /** 格式探测失败 */
    class ProbeFailed(url: String) : GarlenexError(
        code = 6006,
        message = "格式探测失败: $url",
        isRetryable = false,
    )

    // ============================================================
    // Lua 脚本错误（7xxx）
    // ============================================================

    /** Lua 脚本解析失败 */
    class LuaParseFailed(detail: String) : GarlenexError(
        code = 7001,
        message = "Lua 解析失败: $detail",
        isRetryable = false,
    )

    /** Lua 脚本无返回值 */
    object LuaNoResult : GarlenexError(
        code = 7002,
        message = "Lua 解析无结果",
        isRetryable = false,
    )

    /** Lua 脚本超时 */
    class LuaTimeout(scriptId: String) : GarlenexError(
        code = 7003,
        message = "Lua 脚本超时: $scriptId",
        isRetryable = false,
    )

    // ============================================================
    // 未知 / 其他
    // ============================================================

    /** 未知错误（保留原始码） */
    class Unknown(
        code: Int,
    ) : GarlenexError(
        code = code,
        message = "未知错误 (原始码: $code)",
        isRetryable = false,
    )

    /**
     * Plain classes and objects get no readable string by default. This gives, for example,
     * "GarlenexError(1003, HTTP 503)" for HttpError(503), which is also retryable because 503 >=
     * 500.
     */
    override fun toString(): String = "GarlenexError($code, $message)"

    /**
     * JvmStatic lets Java call these helpers as GarlenexError.isCredentialHold(...) without going
     * through Companion.
     */
    companion object {
        /** 消息中 `[no-fallback:<reason>]` 标记的前缀 */
        const val NO_FALLBACK_MARK = "[no-fallback:"

        @JvmField
        val PERMANENT_NO_FALLBACK_REASONS = setOf("media_lib_missing", "tail_lost")

        /**
         * Only PlaybackFailed has the flag, so every other subtype returns false here, whatever
         * its message says.
         */
        @JvmStatic
        fun isCredentialHold(error: GarlenexError): Boolean =
            error is PlaybackFailed && error.credentialHold

        /**
         * Matches the whole tag, closing bracket included. A message containing
         * "[no-fallback:tail_lost]" counts as permanent, but "[no-fallback:tail_lost_x]" does not.
         * The check is purely textual, so it works on any subtype whose message holds the tag.
         */
        @JvmStatic
        fun isPermanentFailure(error: GarlenexError): Boolean =
            PERMANENT_NO_FALLBACK_REASONS.any { reason ->
                error.message.contains("$NO_FALLBACK_MARK$reason]")
            }

        /**
         * Writes the tag text inline instead of using NO_FALLBACK_MARK. Because source_failing is
         * not in PERMANENT_NO_FALLBACK_REASONS, an error can be source-failing without being
         * permanent.
         */
        @JvmStatic
        fun isSourceFailing(error: GarlenexError): Boolean =
            error.message.contains("[no-fallback:source_failing]")

        /**
         * Builds the tag the checks above search for: withNoFallbackMark("x", "tail_lost") gives
         * "x [no-fallback:tail_lost]". If that string is passed as a PlaybackFailed detail, the
         * message becomes "播放失败: x [no-fallback:tail_lost]" and isPermanentFailure returns true. A
         * null reason returns the message unchanged, so no check matches.
         */
        internal fun withNoFallbackMark(message: String, reason: String?): String =
            if (reason == null) message else "$message [no-fallback:$reason]"
    }
}
