/*
 * Forwards search calls to SearchApi and maps the answers to domain models. Only the search config
 * is cached: a successful fetch writes the raw API data to rawCache before mapping, and
 * cachedSearchConfig maps that stored copy again. The cache therefore holds the server's shape
 * rather than domain objects.
 */
package com.yy.myuko.shared.data.search

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.search.api.SearchApi
import com.yy.myuko.shared.data.search.mapper.toDomain
import com.yy.myuko.shared.data.search.model.SearchConfigApiData
import com.yy.myuko.shared.domain.search.model.AllVideosResult
import com.yy.myuko.shared.domain.search.model.SearchConfig
import com.yy.myuko.shared.domain.search.model.Video
import com.yy.myuko.shared.domain.search.repository.SearchRepository

/**
 * [SearchRepository] 的实现。搜索配置拉取成功后原样写入 [rawCache]，供下次冷启动先展示。
 */
class SearchRepositoryImpl(
    private val api: SearchApi,
    private val rawCache: RawResponseCache? = null,
) : SearchRepository {
    override suspend fun searchVideos(
        keyword: String,
        page: Int,
        limit: Int,
        sort: String,
        category: String,
    ): Either<DomainError, AllVideosResult> =
        api.searchVideos(keyword, page, limit, sort, category).map { it.toDomain() }

    override suspend fun getSearchSuggestions(keyword: String): Either<DomainError, List<Video>> =
        api.getSuggestions(keyword).map { data -> data.videos.map { it.toDomain() } }

    override suspend fun getSearchConfig(): Either<DomainError, SearchConfig> =
        api.getSearchConfig()
            .onRight { rawCache?.write(CONFIG_KEY, SearchConfigApiData.serializer(), it) }
            .map { it.toDomain() }

    override fun cachedSearchConfig(): SearchConfig? =
        rawCache?.read(CONFIG_KEY, SearchConfigApiData.serializer())?.toDomain()

    private companion object {
        val CONFIG_KEY = RawResponseCache.globalKey("searchConfig")
    }
}
