/*
 * Calls the subscription semantic methods. The paged list decodes into
 * MySubscriptionsResponseData. The add and remove calls send only the video id and keep the reply
 * as a raw JSON object.
 */
package com.yy.myuko.shared.data.subscription.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.subscription.model.MySubscriptionsRequest
import com.yy.myuko.shared.data.subscription.model.MySubscriptionsResponseData
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 追剧订阅 API：我的订阅列表、订阅 / 取消订阅。需要登录。 */
class SubscriptionApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * No trailing true argument is passed here, unlike the splash and attestation calls, so
     * invokeSemantic applies its own default for that parameter.
     */
    suspend fun getMySubscriptions(request: MySubscriptionsRequest): Either<DomainError, MySubscriptionsResponseData> =
        rdicInvoker.invokeSemantic(
            "subscription.mine",
            getRdicParamsJson().encodeToString(MySubscriptionsRequest.serializer(), request),
            MySubscriptionsResponseData.serializer(),
            authSessionManager,
        )

    /**
     * The subscribe flag picks the method name. For example, subscribe=false with id "42" calls
     * subscription.remove with the body {"videoId":"42"}.
     */
    suspend fun setSubscribed(videoId: String, subscribe: Boolean): Either<DomainError, JsonObject> =
        rdicInvoker.invokeSemantic(
            if (subscribe) "subscription.add" else "subscription.remove",
            buildJsonObject { put("videoId", videoId) }.toString(),
            JsonObject.serializer(),
            authSessionManager,
        )
}
