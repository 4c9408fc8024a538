/*
 * Fetches the membership catalog through the semantic invoker with an empty JSON parameter object
 * and decodes it into MembershipCatalogApiData.
 */
package com.yy.myuko.shared.data.membership.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.membership.model.MembershipCatalogApiData

/** 会员目录接口（等级、配色、权益、方案）；游客也可读。 */
class MembershipCatalogApi(
    private val transport: SemanticInvoker? = null,
    private val loginStore: AuthSessionManager? = null,
) {
    /**
     * The call is marked incognito when loginStore is null or returns no authorization.
     */
    suspend fun getCatalog(): Either<DomainError, MembershipCatalogApiData> =
        transport.invokeSemantic(
            "membership.catalog",
            "{}",
            MembershipCatalogApiData.serializer(),
            loginStore,
            isIncognite = loginStore?.authorization() == null,
        )
}
