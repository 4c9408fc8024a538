/*
 * Implements HomeRemoteDataSource by sending each request through invokeSemantic with an operation
 * name, a JSON parameter string built with kotlinx.serialization, the response serializer and the
 * optional auth session manager. Each of the three methods passes true as the last argument. The
 * invoker and session manager default to null, and how a null is handled is decided inside
 * invokeSemantic, not here.
 */
package com.yy.myuko.shared.data.home.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.banner.model.BannerApiData
import com.yy.myuko.shared.data.home.model.GuessYouLikeApiData
import com.yy.myuko.shared.data.home.model.VideoModulesApiData
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 首页 API：分类模块（home.load）、banner（banner.list）、猜你喜欢（home.guessYouLike）。未登录也可调用。 */
class HomeApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) : HomeRemoteDataSource {

    override suspend fun getVideoModules(categoryId: String): Either<DomainError, VideoModulesApiData> =
        rdicInvoker.invokeSemantic(
            "home.load",
            buildJsonObject { put("categoryId", categoryId) }.toString(),
            VideoModulesApiData.serializer(),
            authSessionManager,
            true,
        )

    override suspend fun getBanners(categoryId: String): Either<DomainError, BannerApiData> =
        rdicInvoker.invokeSemantic(
            "banner.list",
            buildJsonObject { put("categoryId", categoryId) }.toString(),
            BannerApiData.serializer(),
            authSessionManager,
            true,
        )

    override suspend fun getGuessYouLike(categoryId: String, page: Int, pageSize: Int): Either<DomainError, GuessYouLikeApiData> =
        rdicInvoker.invokeSemantic(
            "home.guessYouLike",
            buildJsonObject {
                put("categoryId", categoryId)
                // The page argument is sent under the key pageIndex, and both paging values go out
                // as JSON numbers.
                put("pageIndex", page)
                put("pageSize", pageSize)
            }.toString(),
            GuessYouLikeApiData.serializer(),
            authSessionManager,
            true,
        )
}
