package com.yy.myuko.shared.presentation.screen.feedback.detail

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.feedback.model.FeedbackMeta
import com.yy.myuko.shared.domain.feedback.model.FeedbackReply

/**
 * 反馈详情 screen 的 UI 状态。
 *
 * [totalPages] / [pageIndex] 控制加载更多：
 * - [hasMore] = pageIndex < totalPages 决定是否还有下一页
 *
 * 检查项：
 * - [isLoading] 首次加载的全 loading；[isLoadingMore] 加载更多的 loading。
 * - [isSending] 发送回复中的状态。
 */
@Stable
data class FeedbackDetailUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    /** 原始反馈；可能为 null，此时 [replies] 仍可能有内容。 */
    val originalFeedback: FeedbackMeta? = null,
    val replies: List<FeedbackReply> = emptyList(),
    val isSending: Boolean = false,
    val isLoadingMore: Boolean = false,
    val totalPages: Int = 0,
    val pageIndex: Int = 1,
    /** 当前用户的头像 URL；默认为空字符串。 */
    val currentUserAvatar: String = "",
) {
    /** 是否还有更多反馈详情回复可继续加载。 */
    val hasMore: Boolean get() = pageIndex < totalPages

    /** 至少有原始反馈或一条回复，页面即有内容可渲染。 */
    val hasContent: Boolean get() = originalFeedback != null || replies.isNotEmpty()
}
