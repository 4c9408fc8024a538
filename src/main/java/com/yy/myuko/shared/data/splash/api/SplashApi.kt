package com.yy.myuko.shared.data.splash.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.splash.model.SplashApiData
import com.yy.myuko.shared.data.splash.model.SplashApiRequest

/** 开屏内容 API；未登录也可拉取。 */
class SplashApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * The default request names the android platform. The request is encoded with the shared RDIC
     * params JSON and sent with the optional session manager and a trailing true, the same
     * argument the attestation calls pass.
     */
    suspend fun getSplash(request: SplashApiRequest = SplashApiRequest(platform = "android")): Either<DomainError, SplashApiData> =
        rdicInvoker.invokeSemantic(
            "splash.list",
            getRdicParamsJson().encodeToString(SplashApiRequest.serializer(), request),
            SplashApiData.serializer(),
            authSessionManager,
            true,
        )
}
