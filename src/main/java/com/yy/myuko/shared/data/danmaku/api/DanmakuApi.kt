/*
 * Wraps danmaku backend operations as semantic calls. Each method serialises its request to a JSON
 * string, names an operation such as danmaku.list, and lets invokeSemantic decode the reply with
 * the given serializer into an Either. Both constructor dependencies default to null and are
 * passed to invokeSemantic as they are. list and serverConfig pass isIncognite = true, while the
 * other calls leave it out. Requests with their own class are encoded with getRdicParamsJson; like
 * builds its JSON object by hand, and coinCheck sends an empty object.
 */
package com.yy.myuko.shared.data.danmaku.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.danmaku.model.DanmakuApiItem
import com.yy.myuko.shared.data.danmaku.model.DanmakuCoinCheckApiData
import com.yy.myuko.shared.data.danmaku.model.DanmakuListRequest
import com.yy.myuko.shared.data.danmaku.model.DanmakuReportRequest
import com.yy.myuko.shared.data.danmaku.model.DanmakuServerConfigApiData
import com.yy.myuko.shared.data.danmaku.model.DanmakuServerConfigRequest
import com.yy.myuko.shared.data.danmaku.model.SendDanmakuApiData
import com.yy.myuko.shared.data.danmaku.model.SendDanmakuRequest
import com.yy.myuko.shared.data.report.model.ContentReportApiData
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 弹幕 API：列表、发送、发送前的金币检查、服务端配置、点赞与举报。 */
class DanmakuApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val authSession: AuthSessionManager? = null,
) {
    /**
     * Sends one danmaku, and the reply carries only the new id. Unlike list, it passes no
     * isIncognite flag.
     */
    suspend fun send(request: SendDanmakuRequest): Either<DomainError, SendDanmakuApiData> =
        semanticInvoker.invokeSemantic(
            "danmaku.send",
            getRdicParamsJson().encodeToString(SendDanmakuRequest.serializer(), request),
            SendDanmakuApiData.serializer(),
            authSession,
        )

    /** 一话的弹幕列表；未登录也可拉取，登录时带上身份以标出自己发的弹幕。 */
    suspend fun list(request: DanmakuListRequest): Either<DomainError, List<DanmakuApiItem>> =
        semanticInvoker.invokeSemantic(
            "danmaku.list",
            getRdicParamsJson().encodeToString(DanmakuListRequest.serializer(), request),
            ListSerializer(DanmakuApiItem.serializer()),
            authSession,
            isIncognite = true,
        )

    /** 一部视频的弹幕服务端配置（皮肤、屏蔽词、折叠）；未登录也可拉取。 */
    suspend fun serverConfig(request: DanmakuServerConfigRequest): Either<DomainError, DanmakuServerConfigApiData> =
        semanticInvoker.invokeSemantic(
            "danmaku.config",
            getRdicParamsJson().encodeToString(DanmakuServerConfigRequest.serializer(), request),
            DanmakuServerConfigApiData.serializer(),
            authSession,
            isIncognite = true,
        )

    /** 发弹幕前的金币检查：当前账号能否发弹幕。 */
    suspend fun coinCheck(): Either<DomainError, DanmakuCoinCheckApiData> =
        semanticInvoker.invokeSemantic("danmaku.coinCheck", "{}", DanmakuCoinCheckApiData.serializer(), authSession)

    /** 给一条弹幕点赞（[like] 为 true）或取消点赞。 */
    suspend fun like(danmakuId: String, like: Boolean): Either<DomainError, JsonObject> =
        semanticInvoker.invokeSemantic("danmaku.like", buildJsonObject { put("danmakuId", danmakuId); put("like", like) }.toString(), JsonObject.serializer(), authSession)

    /** 举报一条弹幕，可一并拉黑作者。 */
    internal suspend fun report(request: DanmakuReportRequest): Either<DomainError, ContentReportApiData> =
        semanticInvoker.invokeSemantic("danmaku.report", getRdicParamsJson().encodeToString(DanmakuReportRequest.serializer(), request), ContentReportApiData.serializer(), authSession)
}
