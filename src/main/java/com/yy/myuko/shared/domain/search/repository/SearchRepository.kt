/*
 * Declares video search, keyword suggestions and search config access, with the config available
 * both freshly fetched and from the last cached copy.
 */
package com.yy.myuko.shared.domain.search.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.search.model.AllVideosResult
import com.yy.myuko.shared.domain.search.model.SearchConfig
import com.yy.myuko.shared.domain.search.model.Video

/** 搜索：视频检索、联想词与搜索配置（热搜）。实现在 data 层。 */
interface SearchRepository {
    /**
     * sort and category are passed through as raw strings.
     */
    suspend fun searchVideos(
        keyword: String,
        page: Int,
        limit: Int,
        sort: String,
        category: String,
    ): Either<DomainError, AllVideosResult>

    /**
     * Suggestions come back as Video values, not plain strings.
     */
    suspend fun getSearchSuggestions(keyword: String): Either<DomainError, List<Video>>

    /** 从服务端取搜索配置并写入缓存。 */
    suspend fun getSearchConfig(): Either<DomainError, SearchConfig>

    /** 上次缓存的搜索配置；没有时为 null。 */
    fun cachedSearchConfig(): SearchConfig?
}
