/*
 * Writes the four token fields to the private "auth" SharedPreferences through one editor and
 * reports whether the commit succeeded. A null field removes its key, so stale values do not
 * survive.
 */
package com.yy.myuko.shared.data.auth.local

import android.content.Context
import com.yy.myuko.core.platform.logger

internal val authSettingsLogger = logger("AuthSettings")

/** 一次写入全部 token 字段；返回是否写成。 */
fun interface AuthTokenCommitter {
    fun commit(fields: AuthTokenFields): Boolean
}

/** 以同一个 SharedPreferences 事务写入 [AuthSettings] 的 token 字段（null 字段删除）。 */
fun createAuthTokenCommitter(context: Context): AuthTokenCommitter = AuthTokenCommitter { fields ->
    val editor = context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
    // The two overloads choose putString or putLong by the value's type, and both remove the key
    // on null.
    fun putOrRemove(key: String, value: String?) = if (value != null) editor.putString(key, value) else editor.remove(key)
    fun putOrRemove(key: String, value: Long?) = if (value != null) editor.putLong(key, value) else editor.remove(key)
    putOrRemove("accessToken", fields.accessToken)
    putOrRemove("refreshToken", fields.refreshToken)
    putOrRemove("expireTime", fields.expireTime)
    putOrRemove("refreshExpireTime", fields.refreshExpireTime)
    // commit is synchronous, and its Boolean becomes the lambda's result.
    editor.commit()
}
