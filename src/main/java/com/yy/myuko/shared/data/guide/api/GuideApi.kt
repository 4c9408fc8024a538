/*
 * Fetches the guide list with an empty params object and decodes it into GuideApiData.
 */
package com.yy.myuko.shared.data.guide.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.guide.model.GuideApiData

/** 引导列表 API；未登录也可拉取。 */
class GuideApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val sessionManager: AuthSessionManager? = null,
) {
    /**
     * Passes true as the last argument, as engagement.counts does.
     */
    suspend fun fetchGuide(): Either<DomainError, GuideApiData> =
        rdicInvoker.invokeSemantic("guide.list", "{}", GuideApiData.serializer(), sessionManager, true)
}
