package com.yy.myuko.shared.data.auth.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * 후비유코 실제 로그인 API 요청 형식
 *
 * ```json
 * {
 *     "account": "user@example.com",
 *     "password": "password",
 *     "deviceId": "uuid-device-id",
 *     "deviceName": "Android SM-S918N"
 * }
 * ```
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class LoginApiRequest(
    /** 로그인 계정 */
    val account: String,

    /** 비밀번호 */
    val password: String,

    /** 기기 고유 식별자 */
    val deviceId: String,

    /** 기기 이름 (예: "Android SM-S918N") */
    val deviceName: String,

    /** 계정 유형 (선택적, null이면 전송하지 않음) */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val accountType: String? = null
)
