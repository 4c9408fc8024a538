/*
 * Sends one semantic call, calendar.videos, with a JSON body built for each request, and decodes
 * the reply into CalendarVideoResponseData.
 */
package com.yy.myuko.shared.data.calendar.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.calendar.model.CalendarVideoResponseData
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 追番日历 API（calendar.videos）：某播出日更新的视频及其频道分布。未登录也可调用（登录后带收藏/订阅标记）。 */
class CalendarApi(
    private val invoker: SemanticInvoker? = null,
    private val authSession: AuthSessionManager? = null,
) {
    /**
     * The page goes out as pageIndex, and pageSize defaults to 30. authSession and the true flag
     * are handed to invokeSemantic unchanged, and the Either it returns is passed back as is.
     */
    suspend fun getCalendarVideos(playDate: String, page: Int, pageSize: Int = PAGE_SIZE): Either<DomainError, CalendarVideoResponseData> =
        invoker.invokeSemantic(
            "calendar.videos",
            buildJsonObject {
                put("playDate", playDate)
                put("pageIndex", page)
                put("pageSize", pageSize)
            }.toString(),
            CalendarVideoResponseData.serializer(),
            authSession,
            true,
        )

    private companion object {
        const val PAGE_SIZE = 30
    }
}
