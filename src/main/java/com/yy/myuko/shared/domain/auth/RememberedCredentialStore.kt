package com.yy.myuko.shared.domain.auth

import com.yy.myuko.shared.domain.auth.model.RememberedCredential

/** 登录页记住的账号与密码。 */
interface RememberedCredentialStore {
    /** 记住的账号；没有时为 null。 */
    fun read(): RememberedCredential?

    /** [account] 记住的密码；账号不同或没有密码时为 null。 */
    fun readPassword(account: String): String?

    fun save(account: String, password: String)

    /** 只清除密码，账号保留。 */
    fun clearPassword()
}
