package com.yy.myuko.shared.domain.auth

/** 旧版客户端留下的登录 token：换成新会话。实现在 data 层。 */
interface LegacyAuthRepository {
    /** 有旧 token 时换新会话；没有旧 token 或换成功时返回 true。 */
    suspend fun exchangeLegacyToken(): Boolean
}
