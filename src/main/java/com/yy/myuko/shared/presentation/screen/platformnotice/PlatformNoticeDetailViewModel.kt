package com.yy.myuko.shared.presentation.screen.platformnotice

import androidx.compose.runtime.Stable
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMvvmViewModel
import com.yy.myuko.shared.data.notice.local.NoticeReadSettings
import com.yy.myuko.shared.domain.notice.model.Notice
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** 公告详情页 UI 状态；[notice] 为 null 时显示「公告不存在」。 */
@Stable
data class PlatformNoticeDetailUiState(
    val notice: Notice? = null,
)

/**
 * Shows the notice the list stored under [noticeId] and marks it read locally, so the list's
 * unread dot is gone on return (the list re-reads the read set when it resumes).
 */
class PlatformNoticeDetailViewModel(
    private val noticeId: String,
) : AbsMvvmViewModel<PlatformNoticeDetailUiState, Any>(),
    KoinComponent {

    private val noticeReadSettings: NoticeReadSettings by inject()

    override val initialState: PlatformNoticeDetailUiState =
        PlatformNoticeDetailUiState(notice = PlatformNoticeStore.get(noticeId))

    init {
        if (initialState.notice != null) noticeReadSettings.markRead(noticeId)
    }
}
