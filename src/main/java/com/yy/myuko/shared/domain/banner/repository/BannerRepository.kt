/*
 * Declares the single suspend call that fetches home banners as an Either of DomainError or
 * BannersResult.
 */
package com.yy.myuko.shared.domain.banner.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.banner.model.BannersResult

/** 首页 banner。实现在 data 层。 */
interface BannerRepository {
    suspend fun getBanners(): Either<DomainError, BannersResult>
}
