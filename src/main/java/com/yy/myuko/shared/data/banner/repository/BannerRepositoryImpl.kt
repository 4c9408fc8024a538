/*
 * Fetches banners for one fixed category from the home remote source and maps a successful answer
 * to the domain result. Errors pass through the Either unchanged.
 */
package com.yy.myuko.shared.data.banner.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.home.api.HomeRemoteDataSource
import com.yy.myuko.shared.data.home.mapper.toDomain
import com.yy.myuko.shared.domain.banner.model.BannersResult
import com.yy.myuko.shared.domain.banner.repository.BannerRepository

/** 首页（推荐频道 "99"）的 banner。 */
class BannerRepositoryImpl(
    private val remote: HomeRemoteDataSource,
) : BannerRepository {
    override suspend fun getBanners(): Either<DomainError, BannersResult> =
        remote.getBanners(HOME_CATEGORY_ID).map { it.toDomain() }

    private companion object {
        /**
         * The category id passed on every banner request.
         */
        const val HOME_CATEGORY_ID = "99"
    }
}
