package com.yy.myuko.shared.data.auth.model

import kotlinx.serialization.Serializable

/**
 * API에서 반환되는 비밀번호 정책 데이터
 */
@Serializable
data class PasswordPolicyApiData(
    /** 최소 길이 (기본: 6) */
    val minLength: Int = 6,

    /** 최대 길이 (기본: 32) */
    val maxLength: Int = 32,

    /** 영문 필수 여부 */
    val requireLetter: Boolean = false,

    /** 숫자 필수 여부 */
    val requireNumber: Boolean = false,

    /** 특수문자 필수 여부 */
    val requireSpecial: Boolean = false
)
