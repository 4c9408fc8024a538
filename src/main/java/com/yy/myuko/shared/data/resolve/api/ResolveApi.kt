/*
 * Fetches a video's episode list for one player code, sending videoId and playerCode as JSON and
 * decoding the answer into EpisodesApiData. It passes true as the final invokeSemantic argument,
 * as ReviewApi and SearchApi do for their guest-readable calls and not for the login-only ones.
 */
package com.yy.myuko.shared.data.resolve.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.resolve.model.EpisodesApiData
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 取流相关接口：线路目录（游客也可读）。 */
class ResolveApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /** 某视频某线路的剧集目录。 */
    suspend fun getEpisodes(videoId: String, playerCode: String): Either<DomainError, EpisodesApiData> =
        semanticInvoker.invokeSemantic(
            "resolve.episodes",
            buildJsonObject {
                // Both keys are always sent, even when blank.
                put("videoId", videoId)
                put("playerCode", playerCode)
            }.toString(),
            EpisodesApiData.serializer(),
            authSessionManager,
            true,
        )
}
