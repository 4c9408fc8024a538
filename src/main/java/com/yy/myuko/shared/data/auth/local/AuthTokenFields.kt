/*
 * Carries the four token fields written together by AuthSettings; toString prints only whether
 * each token is present, not its value, but prints both expiry numbers.
 */
package com.yy.myuko.shared.data.auth.local

/** 一次 token commit 的完整字段载荷。null 代表该字段应被清除。 */
data class AuthTokenFields(
    val accessToken: String?,
    val refreshToken: String?,
    val expireTime: Long?,
    val refreshExpireTime: Long?,
) {
    override fun toString(): String {
        return "AuthTokenFields(access=${accessToken != null}, refresh=${refreshToken != null}, " +
            "expire=$expireTime, refreshExpire=$refreshExpireTime)"
    }
}
