/*
 * Builds the JSON parameters for three search endpoints and decodes their answers; every call
 * passes true as the final invokeSemantic argument. Suggestions decode into the same
 * SearchVideosApiData as full search results.
 */
package com.yy.myuko.shared.data.search.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.search.model.SearchConfigApiData
import com.yy.myuko.shared.data.search.model.SearchVideosApiData
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 搜索 API：视频检索、联想词、搜索配置（热搜）。未登录也可调用。 */
class SearchApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    suspend fun searchVideos(
        keyword: String,
        page: Int,
        limit: Int,
        sort: String,
        category: String,
    ): Either<DomainError, SearchVideosApiData> =
        rdicInvoker.invokeSemantic(
            "video.search",
            buildJsonObject {
                // The keyword is sent as given, blank included.
                put("keyword", keyword)
                // page and limit go out under the keys pageIndex and pageSize.
                put("pageIndex", page)
                put("pageSize", limit)
                // Blank sort or category leaves the key out, so the server applies its default.
                if (sort.isNotBlank()) put("sort", sort)
                // The category value travels under the key categoryId.
                if (category.isNotBlank()) put("categoryId", category)
            }.toString(),
            SearchVideosApiData.serializer(),
            authSessionManager,
            true,
        )

    suspend fun getSuggestions(keyword: String): Either<DomainError, SearchVideosApiData> =
        rdicInvoker.invokeSemantic(
            "video.suggest",
            buildJsonObject { put("keyword", keyword) }.toString(),
            SearchVideosApiData.serializer(),
            authSessionManager,
            true,
        )

    suspend fun getSearchConfig(): Either<DomainError, SearchConfigApiData> =
        rdicInvoker.invokeSemantic("search.config", "{}", SearchConfigApiData.serializer(), authSessionManager, true)
}
