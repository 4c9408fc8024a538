/*
 * Fetches the raw popup rules document through the semantic call "popup.rules". Each call sends
 * the current fvHashVersionCode. A successful reply is turned back into text, and any error
 * collapses to null.
 */
package com.yy.myuko.shared.data.popup

import arrow.core.Either
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 拉一次弹窗规则文档（原文）；拿不到为 null。 */
interface PopupRulesApi {
    suspend fun fetch(): String?
}

@Serializable
internal data class PopupRulesRequest(val fvHashVersionCode: Int)

/** 经 [SemanticInvoker] 调 `popup.rules`；出错即 null（保留缓存）。 */
class PopupRulesRdicApi(
    private val invoker: SemanticInvoker?,
    private val sessionManager: AuthSessionManager?,
    private val fvHashVersionCode: () -> Int,
) : PopupRulesApi {
    override suspend fun fetch(): String? {
        // The provider is invoked on every fetch, so the request carries the value current at that
        // moment.
        val params = getRdicParamsJson().encodeToString(PopupRulesRequest.serializer(), PopupRulesRequest(fvHashVersionCode()))
        // Decoding into a generic JsonElement accepts any JSON shape. toString then re-serializes
        // it, and parsing is left to whoever reads the text.
        return when (val either = invoker.invokeSemantic("popup.rules", params, JsonElement.serializer(), sessionManager, isIncognite = true)) {
            is Either.Right -> either.value.toString()
            is Either.Left -> null
        }
    }
}
