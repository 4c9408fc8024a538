package com.yy.myuko.shared.data.phoneconfirm.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.domain.phoneconfirm.model.PhoneConfirmRequest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Phone confirmations (needs login): the pending requests of this account and the answer to one. */
interface PhoneConfirmApi {
    /** The pending requests, oldest first; items that fail [toRequest] are left out. */
    suspend fun pending(): Either<DomainError, List<PhoneConfirmRequest>>

    suspend fun answer(answer: PhoneConfirmAnswer): Either<DomainError, PhoneConfirmAnswerApiData>
}

/** [PhoneConfirmApi] over the semantic ops `phone.confirm.pending` and `phone.confirm.answer`. */
class RdicPhoneConfirmApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) : PhoneConfirmApi {
    override suspend fun pending(): Either<DomainError, List<PhoneConfirmRequest>> =
        rdicInvoker.invokeSemantic("phone.confirm.pending", "{}", PhoneConfirmPendingApiData.serializer(), authSessionManager)
            .map { data -> data.list.mapNotNull { it.toRequest() } }

    override suspend fun answer(answer: PhoneConfirmAnswer): Either<DomainError, PhoneConfirmAnswerApiData> =
        rdicInvoker.invokeSemantic(
            "phone.confirm.answer",
            buildJsonObject {
                put("requestId", answer.requestId)
                put("accept", answer.accept)
                answer.choice?.let { put("choice", it) }
                answer.rewardNonce?.let { put("rewardNonce", it) }
                answer.taskCode?.let { put("taskCode", it) }
            }.toString(),
            PhoneConfirmAnswerApiData.serializer(),
            authSessionManager,
        )
}

/** Debug override of the device line shown in the confirm dialog; none in this build. */
object PhoneConfirmFakeDeviceDebug {
    fun current(): String? = null
}
