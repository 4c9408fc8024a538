package com.yy.myuko.shared.domain.home.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.banner.model.BannersResult
import com.yy.myuko.shared.domain.home.model.RecommendationResult
import com.yy.myuko.shared.domain.home.model.VideoModulesResult

/** 首页分类内容：视频模块、分类 banner 与猜你喜欢。实现在 data 层。 */
interface HomeRepository {
    /** 分类的视频模块；成功时写入本地缓存。 */
    suspend fun getVideoModules(categoryId: String): Either<DomainError, VideoModulesResult>

    /** 本地缓存的视频模块；未命中时为 null。 */
    suspend fun getCachedVideoModules(categoryId: String): VideoModulesResult?

    /** 分类的 banner；成功时写入本地缓存。 */
    suspend fun getBanners(categoryId: String): Either<DomainError, BannersResult>

    /** 本地缓存的 banner；未命中时为 null。 */
    suspend fun getCachedBanners(categoryId: String): BannersResult?

    /** 首屏快照里的模块（同步读）；没有时为 null。 */
    fun peekVideoModules(categoryId: String): VideoModulesResult?

    /** 首屏快照里的 banner（同步读）；没有时为 null。 */
    fun peekBanners(categoryId: String): BannersResult?

    /** 猜你喜欢的一页。 */
    suspend fun getRecommendations(categoryId: String, page: Int, pageSize: Int): Either<DomainError, RecommendationResult>
}
