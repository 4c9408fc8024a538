/*
 * Turns a login state into the cache owner key, using "guest" whenever RawResponseCache returns no
 * key.
 */
package com.yy.myuko.shared.data.account

import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.domain.auth.model.LoginState

/** 账号维度缓存的 owner key：已登录为 `user:<userId>`，否则 `guest`。 */
object AccountOwnerKey {
    fun of(state: LoginState): String = RawResponseCache.ownerKeyOf(state) ?: "guest"
}
