package com.yy.myuko.shared.domain.auth

/** 主动续期 access token。实现在 data 层（AuthSessionManager）。 */
interface AccessTokenRenewer {
    /** token 临近过期时续一次；返回是否真的完成了一次续期。 */
    suspend fun renewIfExpiring(): Boolean

    /** 立即续期；返回是否成功。 */
    suspend fun renewNow(): Boolean
}
