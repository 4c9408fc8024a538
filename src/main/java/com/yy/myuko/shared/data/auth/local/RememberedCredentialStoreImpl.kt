/*
 * Stores a remembered account in settings and its password in a separate private SharedPreferences
 * file, exposing both through one RememberedCredentialStore.
 */
package com.yy.myuko.shared.data.auth.local

import android.content.Context
import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.auth.model.RememberedCredential

/** 记住的账号放在设置里，密码放在应用私有的 SharedPreferences 里，与账号一并匹配。 */
fun createRememberedCredentialStore(context: Context, settingsFactory: Settings.Factory): RememberedCredentialStore {
    val settings = settingsFactory.create("remembered_credential")
    val passwords = context.getSharedPreferences("remembered_password", Context.MODE_PRIVATE)
    return object : RememberedCredentialStore {
        override fun read(): RememberedCredential? {
            // A missing or blank account means nothing is remembered. The Boolean tells whether a
            // password is stored for that account.
            val account = settings.getStringOrNull(KEY_ACCOUNT)?.takeIf { it.isNotBlank() } ?: return null
            return RememberedCredential(account, readPassword(account) != null)
        }

        override fun readPassword(account: String): String? {
            // The single stored password is returned only for the account currently remembered.
            // Asking for any other account gets null.
            if (settings.getStringOrNull(KEY_ACCOUNT) != account) return null
            // An empty stored password counts as none.
            return passwords.getString(KEY_PASSWORD, null)?.takeIf { it.isNotEmpty() }
        }

        override fun save(account: String, password: String) {
            settings.putString(KEY_ACCOUNT, account)
            passwords.edit().putString(KEY_PASSWORD, password).commit()
        }

        override fun clearPassword() {
            // Only the password is cleared. The account stays, so read then reports it without a
            // password.
            passwords.edit().remove(KEY_PASSWORD).commit()
        }
    }
}

private const val KEY_ACCOUNT = "account"
private const val KEY_PASSWORD = "password"
