/*
 * Calls three notice endpoints through the semantic invoker. Request bodies are encoded with the
 * shared RDIC params JSON, and replies are decoded with each model's serializer.
 */
package com.yy.myuko.shared.data.notice.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.notice.model.NoticeListData
import com.yy.myuko.shared.data.notice.model.NoticeListRequest
import com.yy.myuko.shared.data.notice.model.PopupNoticeListData
import com.yy.myuko.shared.data.notice.model.PopupNoticeReadData
import com.yy.myuko.shared.data.notice.model.PopupNoticeReadRequest

/** 平台公告 API：公告列表、弹窗公告、弹窗已读上报。 */
class NoticeApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * The default is a NoticeListRequest built with its own defaults, so the repository, which
     * passes no argument, sends only those defaults.
     */
    suspend fun getNotices(request: NoticeListRequest = NoticeListRequest()): Either<DomainError, NoticeListData> =
        rdicInvoker.invokeSemantic(
            "notice.list",
            getRdicParamsJson().encodeToString(NoticeListRequest.serializer(), request),
            NoticeListData.serializer(),
            authSessionManager,
            true,
        )

    /**
     * This endpoint takes no parameters, so the body is an empty JSON object.
     */
    suspend fun getPopupNotices(): Either<DomainError, PopupNoticeListData> =
        rdicInvoker.invokeSemantic("notice.popupList", "{}", PopupNoticeListData.serializer(), authSessionManager, true)

    /**
     * Ids are wrapped in PopupNoticeReadRequest and sent as given, with their order and any
     * duplicates. The repository skips this call when the list is empty.
     */
    suspend fun markPopupNoticesRead(noticeIds: List<String>): Either<DomainError, PopupNoticeReadData> =
        rdicInvoker.invokeSemantic(
            "notice.popupRead",
            getRdicParamsJson().encodeToString(PopupNoticeReadRequest.serializer(), PopupNoticeReadRequest(noticeIds)),
            PopupNoticeReadData.serializer(),
            authSessionManager,
            true,
        )
}
