/*
 * Sends the integrity evidence to the "security.attest" semantic method and decodes the start
 * verdict. It follows the same invocation path as the other semantic APIs.
 */
package com.yy.myuko.shared.data.security.integrity

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager

/** Integrity attestation API ("security.attest"): reports the evidence, answers with the start verdict. */
class SecurityAttestApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * The request is encoded with the shared RDIC params JSON. A verdict missing keys decodes with
     * an empty action and URL and a ttlSec of 0.
     */
    suspend fun report(request: SecurityAttestRequest): Either<DomainError, SecurityAttestVerdict> =
        semanticInvoker.invokeSemantic(
            "security.attest",
            getRdicParamsJson().encodeToString(SecurityAttestRequest.serializer(), request),
            SecurityAttestVerdict.serializer(),
            authSessionManager,
            true,
        )
}
