/*
 * Writes popup history once notices have been shown, stamping them with currentPopupNoticeDate.
 */
package com.yy.myuko.shared.domain.notice.usecase

import com.yy.myuko.shared.domain.notice.PopupNoticeHistoryStore
import com.yy.myuko.shared.domain.notice.model.PopupNotice
import com.yy.myuko.shared.domain.notice.model.PopupNoticeWatermark

/** 记下本次弹出的公告（已读版本、展示日期、水位线），或直接写入水位线。 */
class RememberPopupNoticesUseCase(
    private val historyStore: PopupNoticeHistoryStore,
) {
    operator fun invoke(notices: List<PopupNotice>) = historyStore.rememberPresented(notices, currentPopupNoticeDate())

    /**
     * Sets the watermark without recording any notice as presented.
     */
    fun seedWatermark(watermark: PopupNoticeWatermark) = historyStore.seedWatermark(watermark)
}
