/*
 * Keeps the catalog and membership snapshots as raw JSON strings, plus the catalog version whose
 * icons were prefetched, all in one settings store; no parsing happens here.
 */
package com.yy.myuko.shared.data.membership.local

import com.russhwolf.settings.Settings

/** 会员本地设置：目录与会员身份快照（JSON 文本），以及已预取图标的目录版本。 */
class MembershipSettings(settings: Settings.Factory) {
    private val store = settings.create("membership")

    fun readCatalogJson(): String? = store.getStringOrNull(CATALOG)

    fun saveCatalogJson(json: String) = store.putString(CATALOG, json)

    fun readMembershipJson(): String? = store.getStringOrNull(MEMBERSHIP)

    fun saveMembershipJson(json: String) = store.putString(MEMBERSHIP, json)

    fun removeMembership() = store.remove(MEMBERSHIP)

    fun readPrefetchedIconVersion(): Long? = store.getLongOrNull(ICON_VERSION)

    fun savePrefetchedIconVersion(version: Long) = store.putLong(ICON_VERSION, version)

    /**
     * Every key has a v1 prefix, and this class reads no other keys.
     */
    private companion object {
        const val CATALOG = "v1:catalog"
        const val MEMBERSHIP = "v1:membership"
        const val ICON_VERSION = "v1:iconVersion"
    }
}
