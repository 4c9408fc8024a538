/*
 * Lets HomeRepositoryImpl depend on an interface rather than the network class. Every method
 * returns Either: a DomainError on the left and the raw API model on the right, which the caller
 * maps.
 */
package com.yy.myuko.shared.data.home.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.banner.model.BannerApiData
import com.yy.myuko.shared.data.home.model.GuessYouLikeApiData
import com.yy.myuko.shared.data.home.model.VideoModulesApiData

/** 首页的远端数据：分类的视频模块、banner 与猜你喜欢。 */
interface HomeRemoteDataSource {
    suspend fun getVideoModules(categoryId: String): Either<DomainError, VideoModulesApiData>

    suspend fun getBanners(categoryId: String): Either<DomainError, BannerApiData>

    suspend fun getGuessYouLike(categoryId: String, page: Int, pageSize: Int): Either<DomainError, GuessYouLikeApiData>
}
