package com.yy.myuko.shared.data.video.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.video.model.VideoInfoApiData
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 视频详情接口（游客也可读）。 */
class VideoApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /** 视频详情（含线路与剧集）。 */
    suspend fun getVideo(videoId: String): Either<DomainError, VideoInfoApiData> =
        semanticInvoker.invokeSemantic(
            "video.detail",
            buildJsonObject { put("videoId", videoId) }.toString(),
            VideoInfoApiData.serializer(),
            authSessionManager,
            true,
        )
}
