package com.yy.myuko.shared.presentation.screen.episode

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.auth.model.LoginState

/** What the last watch-ad quota said: whether it is used up, and whether the entry shows (null: unknown). */
data class WatchAdVipQuotaSnapshot(
    val exhausted: Boolean,
    val entryVisible: Boolean?,
)

/**
 * The last watch-ad VIP quota per viewer and membership level (keys like `u:42|gold` or
 * `guest|none`), so the episode page can place its banner before the quota loads. Kept in
 * [settings] when there are settings, so it outlives the process.
 */
class WatchAdVipBannerDecisionCache(private val settings: Settings? = null) {
    private val entries = HashMap<String, WatchAdVipQuotaSnapshot>()

    @Synchronized
    fun get(key: String?): WatchAdVipQuotaSnapshot? {
        if (key == null) return null
        entries[key]?.let { return it }
        val stored = settings?.getStringOrNull(PREFIX + key) ?: return null
        return decode(stored)?.also { entries[key] = it }
    }

    @Synchronized
    fun put(key: String, snapshot: WatchAdVipQuotaSnapshot) {
        entries[key] = snapshot
        settings?.putString(PREFIX + key, encode(snapshot))
    }

    /** Drops what other viewers left, once [state] names who is signed in; an unknown state keeps everything. */
    @Synchronized
    fun retainViewer(state: LoginState?) {
        if (state is LoginState.Unknown) return
        val userId = (state as? LoginState.LoggedIn)?.userId
        val viewer = (if (userId.isNullOrBlank()) "guest" else "u:$userId") + "|"
        entries.keys.removeAll { !it.startsWith(viewer) }
        settings?.let { s -> s.keys.filter { it.startsWith(PREFIX) && !it.startsWith(PREFIX + viewer) }.forEach(s::remove) }
    }

    private fun encode(snapshot: WatchAdVipQuotaSnapshot): String = "${snapshot.exhausted}|${snapshot.entryVisible}"

    private fun decode(value: String): WatchAdVipQuotaSnapshot? {
        val parts = value.split('|')
        if (parts.size != 2) return null
        return WatchAdVipQuotaSnapshot(parts[0].toBooleanStrictOrNull() ?: return null, parts[1].toBooleanStrictOrNull())
    }

    private companion object {
        const val PREFIX = "watch_ad_vip_banner."
    }
}
