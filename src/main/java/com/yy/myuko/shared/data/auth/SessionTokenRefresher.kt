package com.yy.myuko.shared.data.auth

/** 用保存的 refresh token 换新的 access token；成功时返回新的 access token。 */
fun interface SessionTokenRefresher {
    suspend fun refresh(reason: String): String?
}
