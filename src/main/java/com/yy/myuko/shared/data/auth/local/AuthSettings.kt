/*
 * Stores the auth session (user id, access and refresh tokens, their expiry times, device id) in
 * one Settings store, and reads or deletes a single token in a second, legacy store. Token writes
 * merge the new values with the stored ones into one AuthTokenFields. That object goes to the
 * optional AuthTokenCommitter or, without one, is written key by key. saveTokens only logs a
 * failed commit. commitTokens snapshots the fields first, tries to write the snapshot back on
 * failure, and reports the outcome.
 */
package com.yy.myuko.shared.data.auth.local

import com.russhwolf.settings.Settings

class AuthSettings(
    settingsFactory: Settings.Factory,
    private val tokenCommitter: AuthTokenCommitter?,
) {
    /**
     * Holds every key in the companion object except KEY_LEGACY_TOKEN.
     */
    private val settings = settingsFactory.create(AUTH_SETTINGS_NAME)
    /**
     * Touched only through KEY_LEGACY_TOKEN, by readLegacyToken and clearLegacyToken.
     */
    private val legacySettings = settingsFactory.create("FlutterSharedPreferences")

    fun readUserId(): String? {
        return settings.getStringOrNull(KEY_USER_ID)
    }

    fun readToken(): String? {
        return settings.getStringOrNull(KEY_ACCESS_TOKEN)
    }

    fun saveToken(token: String) {
        settings.putString(KEY_ACCESS_TOKEN, token)
    }

    /** 保存access token。 */
    fun saveAccessToken(token: String) = saveToken(token)
    /** 读取当前access token。 */
    fun readAccessToken(): String? = readToken()
    /** 保存refresh token。 */
    fun saveRefreshToken(refreshToken: String) {
        settings.putString(KEY_REFRESH_TOKEN, refreshToken)
    }
    /** 读取refresh token。 */
    fun readRefreshToken(): String? = settings.getStringOrNull(KEY_REFRESH_TOKEN)
    /** 保存登录令牌过期时间。 */
    fun saveExpireTime(value: Long) {
        settings.putLong(KEY_EXPIRE_TIME, value)
    }
    /** 读取登录令牌过期时间。 */
    fun readExpireTime(): Long? = settings.getLongOrNull(KEY_EXPIRE_TIME)
    /** 保存刷新令牌过期时间。 */
    fun saveRefreshExpireTime(value: Long) {
        settings.putLong(KEY_REFRESH_EXPIRE_TIME, value)
    }

    /** 读取刷新令牌过期时间。 */
    fun readRefreshExpireTime(): Long? = settings.getLongOrNull(KEY_REFRESH_EXPIRE_TIME)

    /** 保存一组 token 字段；refreshToken 等为空时沿用已保存的值。 */
    fun saveTokens(
        accessToken: String,
        refreshToken: String?,
        expireTime: Long?,
        refreshExpireTime: Long?,
    ) {
        val committer = tokenCommitter
        if (committer == null) {
            // accessToken always replaces the stored one; the other fields fall back to stored
            // values as mergedWith decides.
            writeFieldByField(mergedWith(accessToken, refreshToken, expireTime, refreshExpireTime))
            return
        }
        // Errors are logged by exception class only, and nothing is rolled back; callers get no
        // result, unlike commitTokens.
        val committed = runCatching {
            committer.commit(mergedWith(accessToken, refreshToken, expireTime, refreshExpireTime))
        }.getOrElse { e ->
            authSettingsLogger.w { "AuthTokenCommit result=error op=save error=${e::class.simpleName}" }
            false
        }
        if (!committed) {
            authSettingsLogger.w { "AuthTokenCommit result=failed op=save" }
        }
    }

    /** 仅清除新鉴权 session 字段，不动 legacy key。 */
    fun clearNewAuthSession() {
        settings.remove(KEY_USER_ID)
        settings.remove(KEY_ACCESS_TOKEN)
        settings.remove(KEY_REFRESH_TOKEN)
        settings.remove(KEY_EXPIRE_TIME)
        settings.remove(KEY_REFRESH_EXPIRE_TIME)
    }

    /** 仅删除 legacy `flutter.user_token` 字段；expected 为 null 时无条件删除。 */
    fun clearLegacyToken(expected: String? = null): Boolean {
        val current = legacySettings.getStringOrNull(KEY_LEGACY_TOKEN)
        // With expected "a" and stored "b" nothing is removed and false is returned; an absent key
        // with expected null still returns true.
        if (expected != null && current != expected) return false
        legacySettings.remove(KEY_LEGACY_TOKEN)
        return true
    }

    /** 读取legacy `flutter.user_token`；空白值视为不存在。 */
    fun readLegacyToken(): String? = legacySettings.getStringOrNull(KEY_LEGACY_TOKEN)?.takeIf { it.isNotBlank() }

    /** 清除新鉴权 session 字段和 legacy token 字段。 */
    fun clearToken() {
        // Passes no expected value, so the legacy token is removed whatever it holds.
        clearNewAuthSession()
        clearLegacyToken()
    }

    /** 刷新场景提交 token；失败或异常时回退到刷新前的快照。 */
    fun commitTokens(
        accessToken: String,
        refreshToken: String?,
        expireTime: Long?,
        refreshExpireTime: Long?,
    ): Boolean {
        // Read before merging so the rollback target is the exact pre-refresh state, including
        // absent keys.
        val previous = readTokenFields()
        val current = mergedWith(accessToken, refreshToken, expireTime, refreshExpireTime, previous)
        // Commit and rollback share this writer; the key-by-key fallback reports true unless it
        // throws.
        val write: (AuthTokenFields) -> Boolean = tokenCommitter?.let { committer -> committer::commit }
            ?: { fields ->
                writeFieldByField(fields)
                true
            }
        // A false result and a thrown Exception are both logged and both lead to the rollback
        // below.
        val committed = try {
            write(current).also { ok ->
                if (!ok) {
                    authSettingsLogger.w { "AuthTokenCommit result=failed op=refresh" }
                }
            }
        } catch (e: Exception) {
            authSettingsLogger.w { "AuthTokenCommit result=error op=refresh error=${e::class.simpleName}" }
            false
        }
        if (committed) return true
        // 回退到刷新前快照
        val rollbackOk = runCatching { write(previous) }.getOrDefault(false)
        if (!rollbackOk) {
            authSettingsLogger.w { "AuthTokenCommit result=rollback_failed op=refresh" }
        }
        return false
    }

    /**
     * Example: stored refresh "r1" and expire 100, called with refresh "" and expire null, gives
     * refresh "r1" and expire 100. A blank refreshToken counts as missing, but accessToken is
     * taken as given. The default previous reads the store on each call.
     */
    private fun mergedWith(
        accessToken: String?,
        refreshToken: String?,
        expireTime: Long?,
        refreshExpireTime: Long?,
        previous: AuthTokenFields = readTokenFields(),
    ): AuthTokenFields {
        return AuthTokenFields(
            accessToken = accessToken,
            refreshToken = refreshToken?.takeIf { it.isNotBlank() } ?: previous.refreshToken,
            expireTime = expireTime ?: previous.expireTime,
            refreshExpireTime = refreshExpireTime ?: previous.refreshExpireTime,
        )
    }

    private fun readTokenFields(): AuthTokenFields =
        AuthTokenFields(
            accessToken = readAccessToken(),
            refreshToken = readRefreshToken(),
            expireTime = readExpireTime(),
            refreshExpireTime = readRefreshExpireTime(),
        )

    /** 逐字段写入 Settings，null 字段被删除。 */
    private fun writeFieldByField(fields: AuthTokenFields) {
        // Null fields remove their keys, so writing back a snapshot with absent keys deletes them
        // again.
        fields.accessToken?.let { settings.putString(KEY_ACCESS_TOKEN, it) } ?: settings.remove(KEY_ACCESS_TOKEN)
        fields.refreshToken?.let { settings.putString(KEY_REFRESH_TOKEN, it) } ?: settings.remove(KEY_REFRESH_TOKEN)
        fields.expireTime?.let { settings.putLong(KEY_EXPIRE_TIME, it) } ?: settings.remove(KEY_EXPIRE_TIME)
        fields.refreshExpireTime?.let { settings.putLong(KEY_REFRESH_EXPIRE_TIME, it) }
            ?: settings.remove(KEY_REFRESH_EXPIRE_TIME)
    }

    /** 本机设备 id：首次由 [create] 生成后保存，之后一直沿用。 */
    fun readOrCreateDeviceId(create: () -> String): String =
        settings.getStringOrNull(KEY_DEVICE_ID) ?: create().also { settings.putString(KEY_DEVICE_ID, it) }

    /**
     * Token commits never touch this key; only clearNewAuthSession removes it.
     */
    fun saveUserId(userId: String) {
        settings.putString(KEY_USER_ID, userId)
    }

    /**
     * These strings are the persisted key names; renaming one stops existing stored values from
     * being found.
     */
    companion object {
        private const val AUTH_SETTINGS_NAME = "auth"
        private const val KEY_USER_ID = "userId"
        private const val KEY_DEVICE_ID = "deviceId"
        private const val KEY_ACCESS_TOKEN = "accessToken"
        private const val KEY_REFRESH_TOKEN = "refreshToken"
        private const val KEY_EXPIRE_TIME = "expireTime"
        private const val KEY_REFRESH_EXPIRE_TIME = "refreshExpireTime"
        private const val KEY_LEGACY_TOKEN = "flutter.user_token"
    }
}
