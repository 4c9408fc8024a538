/*
 * Calls the captcha generate and verify operations, both passing true as the last invokeSemantic
 * argument. Generation encodes GenerateCaptchaRequest, while verification builds its three-key
 * JSON object by hand. A verify answer missing passed or token decodes as false and empty, which
 * the repository treats as not passed.
 */
package com.yy.myuko.shared.data.challenge.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.challenge.model.GenerateCaptchaApiData
import com.yy.myuko.shared.data.challenge.model.GenerateCaptchaRequest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 滑块验证的校验结果：通过时带上重试请求所需的 token。 */
@Serializable
data class VerifyCaptchaApiData(
    val passed: Boolean = false,
    val token: String = "",
)

/** 人机挑战 API：生成滑块验证图、校验滑块位置。未登录也可调用。 */
class ChallengeApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * The requested image size travels in GenerateCaptchaRequest.
     */
    suspend fun generateCaptcha(width: Int, height: Int): Either<DomainError, GenerateCaptchaApiData> =
        semanticInvoker.invokeSemantic(
            "captcha.generate",
            getRdicParamsJson().encodeToString(GenerateCaptchaRequest.serializer(), GenerateCaptchaRequest(width, height)),
            GenerateCaptchaApiData.serializer(),
            authSessionManager,
            true,
        )

    /**
     * challengeId and captchaId are sent as strings and the slider position x as a JSON number.
     */
    suspend fun verifyCaptcha(challengeId: String, captchaId: String, x: Int): Either<DomainError, VerifyCaptchaApiData> =
        semanticInvoker.invokeSemantic(
            "captcha.verify",
            buildJsonObject {
                put("challengeId", challengeId)
                put("captchaId", captchaId)
                put("x", x)
            }.toString(),
            VerifyCaptchaApiData.serializer(),
            authSessionManager,
            true,
        )
}
