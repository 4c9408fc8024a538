package com.yy.myuko.shared.presentation.screen.platformnotice

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.notice.model.Notice

/**
 * 平台公告页 UI 状态。
 *
 * - [localReadIds]：本地已读 id 集合，与公告自身的已读标记一起决定未读细点。
 */
@Stable
data class PlatformNoticeUiState(
    val notices: List<Notice> = emptyList(),
    val localReadIds: Set<String> = emptySet(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
)
