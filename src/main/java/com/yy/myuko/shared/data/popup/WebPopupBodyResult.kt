/*
 * Outcomes of one body fetch as a sealed interface, so a when over it must cover all five cases.
 */
package com.yy.myuko.shared.data.popup

/**
 * Web 版"拉一次正文"的结果。
 */
public sealed interface WebPopupBodyResult {
    /** 拿到正文。 */
    public class Ok(public val body: WebPopupBodyDto,) : WebPopupBodyResult

    /** 正文不可用，带错误码。 */
    public data class Unavailable(private val code: Int,) : WebPopupBodyResult

    /** 版本已变化，带当前版本与内容 hash。 */
    public data class VersionChanged(val currentVersion: Int, val contentHash: String,) : WebPopupBodyResult

    /** 频控。 */
    public data object RateLimited : WebPopupBodyResult

    /**
     * why is a short reason string set by the caller, such as "rdic_unavailable".
     */
    public data class Failed(val why: String,) : WebPopupBodyResult
}
