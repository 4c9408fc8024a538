/*
 * Fetches the bubble-skin catalog with one bubbleSkin.catalog semantic call that sends empty
 * params "{}".
 */
package com.yy.myuko.shared.data.bubbleskin.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.bubbleskin.model.BubbleSkinCatalogApiData

/** 气泡皮肤目录 API（bubbleSkin.catalog）：全部样式及其协议。未登录也可调用。 */
class BubbleSkinCatalogApi(
    private val invoker: SemanticInvoker? = null,
    private val sessionManager: AuthSessionManager? = null,
) {
    /**
     * Passes the session manager and a literal true as invokeSemantic's last two arguments.
     */
    suspend fun getCatalog(): Either<DomainError, BubbleSkinCatalogApiData> =
        invoker.invokeSemantic("bubbleSkin.catalog", "{}", BubbleSkinCatalogApiData.serializer(), sessionManager, true)
}
