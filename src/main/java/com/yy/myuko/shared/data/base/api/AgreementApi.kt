package com.yy.myuko.shared.data.base.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import kotlinx.serialization.Serializable

/** The user agreement and the privacy policy as raw text with `#` headings. */
@Serializable
data class AgreementApiData(
    val userAgreement: String = "",
    val privacyPolicy: String = "",
)

/** The app's agreements; readable without logging in. */
class AgreementApi(
    private val invoker: SemanticInvoker? = null,
    private val session: RdicSessionAuthority? = null,
) {
    suspend fun getAgreement(): Either<DomainError, AgreementApiData> =
        invoker.invokeSemantic("app.agreement", "{}", AgreementApiData.serializer(), session, true)
}
