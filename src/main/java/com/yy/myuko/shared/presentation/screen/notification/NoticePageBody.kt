package com.yy.myuko.shared.presentation.screen.notification

/** Which body a notice page shows. */
enum class NoticePageBody { Loading, Error, Empty, List }

/** Loading wins; an error shows only when there is nothing to list; then empty, else the list. */
fun noticePageBody(showLoading: Boolean, errorMessage: String?, isEmpty: Boolean): NoticePageBody = when {
    showLoading -> NoticePageBody.Loading
    errorMessage != null && isEmpty -> NoticePageBody.Error
    isEmpty -> NoticePageBody.Empty
    else -> NoticePageBody.List
}
