/*
 * Turns category queries into remote semantic calls. Each public method serializes its arguments
 * into a JSON parameter string and hands it to invokeSemantic, together with the semantic name and
 * the auth session manager. The result is an Either holding a domain error or the decoded payload.
 * Only the type-list query goes through the optional dataId cache, which puts a stored dataId into
 * the request as its etag.
 */
package com.yy.myuko.shared.data.category.api

import arrow.core.Either

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.cache.NotModifiedResponseCache
import com.yy.myuko.shared.data.category.model.CategoryVideoListRequest
import com.yy.myuko.shared.data.category.model.FilterDimensionsApiData
import com.yy.myuko.shared.data.category.model.TypeApiData
import com.yy.myuko.shared.data.category.model.TypesRequest
import com.yy.myuko.shared.data.search.model.SearchVideosApiData

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 分类相关API
 * 职责：分类列表查询、分类视频列表、筛选维度
 */
class CategoryApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
    private val dataIdCache: NotModifiedResponseCache? = null,
) {

    // ========== 分类查询 API ==========

    /**
     * 查询分类列表。
     * 有 dataId 缓存时按请求体生成缓存键，并把缓存的 dataId 写入请求体后发起条件请求；
     * 无缓存时直接请求。
     */
    suspend fun getTypes(
        page: Int = 1,
        pageSize: Int = 100,
        categoryId: String? = null,
        keyword: String? = null,
        activeOnly: Boolean = false,
    ): Either<DomainError, TypeApiData> {
        // Builds the request once so the same value feeds both the cache key and the call;
        // activeOnly=false leaves isActive null instead of sending a filter value.
        val request = TypesRequest(
            page = page,
            pageSize = pageSize,
            categoryId = categoryId,
            keyword = keyword,
            isActive = if (activeOnly) "1" else null,
        )
        // Without a cache, each call goes straight to the backend with the request unchanged.
        val cache = dataIdCache ?: return invokeListActive(request)
        // The key joins the semantic name with the request serialized before any etag is copied
        // in, so a given query (for example page=1, pageSize=100, no filters) keeps one key
        // whatever dataId is stored; the two lambdas tell the cache where the response keeps its
        // dataId and its unchanged flag.
        return cache.fetch(
            "type.listActive:" + getRdicParamsJson().encodeToString(TypesRequest.serializer(), request),
            TypeApiData.serializer(),
            { it.dataId },
            { it.unchanged },
            "type_list_active",
        ) { dataId ->
            invokeListActive(request.copy(etag = dataId))
        }
    }

    /**
     * Both getTypes paths end here; when the cache block sets an etag, it travels inside the same
     * serialized body.
     */
    private suspend fun invokeListActive(request: TypesRequest): Either<DomainError, TypeApiData> {
        return rdicInvoker.invokeSemantic(
            "type.listActive",
            getRdicParamsJson().encodeToString(
                TypesRequest.serializer(), request
            ),
            TypeApiData.serializer(),
            authSessionManager,
            true,
        )
    }

    // ========== 分类视频查询 API ==========

    /**
     * 查询分类视频列表
     */
    internal suspend fun getCategoryVideos(request: CategoryVideoListRequest): Either<DomainError, SearchVideosApiData> {
        // Sends the caller's request as given and decodes the result with the search-videos
        // payload type.
        return rdicInvoker.invokeSemantic(
            "video.categoryList",
            getRdicParamsJson().encodeToString(
                CategoryVideoListRequest.serializer(), request
            ),
            SearchVideosApiData.serializer(),
            authSessionManager,
            true,
        )
    }

    // ========== 筛选维度 API ==========

    /**
     * 获取筛选维度数据（筛选栏动态维度）
     */
    suspend fun getFilterDimensions(channelId: String?): Either<DomainError, FilterDimensionsApiData> {
        val params = buildJsonObject {
            // A null or empty channelId leaves the object as {}, so no channel filter is sent.
            if (!channelId.isNullOrEmpty()) put("channelId", channelId)
        }
        // Unlike the other calls, the parameters are sent as the object's own JSON text rather
        // than being encoded through getRdicParamsJson.
        return rdicInvoker.invokeSemantic(
            "filter.dimensions",
            params.toString(),
            FilterDimensionsApiData.serializer(),
            authSessionManager,
            true,
        )
    }
}
