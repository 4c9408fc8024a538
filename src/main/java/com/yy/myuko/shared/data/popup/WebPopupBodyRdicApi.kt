/*
 * Fetches one popup body through the semantic rdic call and turns every outcome into a
 * WebPopupBodyResult, so callers get a value rather than an exception, except for cancellation.
 * fetch checks the invoker, encodes popupId and contentVersion as params JSON, and calls
 * "popup.body" incognito with the auth session. It maps a Right to Ok through toBody and passes a
 * Left to toBodyResult.
 */
package com.yy.myuko.shared.data.popup

import arrow.core.Either

import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.business.base.rdic.rdicParamsJson
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager

import java.util.concurrent.CancellationException

/**
 * Web 版 [WebPopupBodyApi]：经 [SemanticInvoker] 调 `popup.body` 语义方法。
 *
 * [isIncognite] 固定 `true`；其余参数（含 `timeout`）走 [invokeSemantic] 默认值。
 *
 * 错误码 → [WebPopupBodyResult] 的映射委托给 [toBodyResult]，不在本类重复实现。
 */
public class WebPopupBodyRdicApi(
    private val rdicInvoker: SemanticInvoker?,
    private val authSessionManager: AuthSessionManager?,
) : WebPopupBodyApi {
    override suspend fun fetch(
        popupId: String,
        contentVersion: Int,
    ): WebPopupBodyResult {
        // With no invoker, nothing is encoded or sent.
        if (rdicInvoker == null) {
            return WebPopupBodyResult.Failed(why = "rdic_unavailable")
        }
        // Encoding sits inside the try, so a serialization failure also ends as Failed, for
        // example why = "rdic_threw_SerializationException".
        val either =
            try {
                val paramsJson =
                    rdicParamsJson.encodeToString(
                        WebPopupBodyRequest.serializer(),
                        WebPopupBodyRequest(popupId = popupId, contentVersion = contentVersion),
                    )
                rdicInvoker.invokeSemantic(
                    method = "popup.body",
                    paramsJson = paramsJson,
                    serializer = PopupBodyWireDto.serializer(),
                    session = authSessionManager,
                    isIncognite = true,
                )
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation working; otherwise the catch below would
                // turn it into Failed.
                throw e
            } catch (t: Throwable) {
                // 非 Cancellation 异常统一收敛为 Failed（不向上抛）
                return WebPopupBodyResult.Failed(why = "rdic_threw_${t::class.simpleName}")
            }
        return when (either) {
            is Either.Right -> WebPopupBodyResult.Ok(either.value.toBody())
            is Either.Left -> toBodyResult(either.value)
        }
    }
}
