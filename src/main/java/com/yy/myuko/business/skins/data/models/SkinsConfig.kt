/*
 * Detects WebP resource URLs after lowercasing the whole string, so every check is
 * case-insensitive.
 */
package com.yy.myuko.business.skins.data.models

import kotlinx.serialization.Serializable

/**
 * One skin: its images per page section, accent color and dark mode ("light"/"dark"), and the
 * store data (template, cover, unlock type 0 free / 1 coins / 2 benefit, coin price, approval).
 * [requiredSlotKeys] under [integrityContractVersion] 1 makes optional slots required.
 */
@Serializable
data class SkinsConfig(
    val skinsId: String,
    val skinsName: String,
    val version: Int = 0,
    val supportedDarkMode: String = "light",
    val primaryColor: String = "",
    val source: String = "",
    val templateId: String = "",
    val coverUrl: String = "",
    val unlockType: Int = 0,
    val coinPrice: Int = 0,
    val isApproved: Int = 1,
    val home: HomeSkins,
    val bottomBar: BottomBarSkins,
    val player: PlayerSkins? = null,
    val loading: LoadingSkins? = null,
    val me: MeSkins? = null,
    val secondaryPage: SecondaryPageSkins? = null,
    val task: TaskSkins? = null,
    val requiredSlotKeys: List<String>? = null,
    val integrityContractVersion: Int? = null,
)

/** Bottom bar background and its navigation items. */
@Serializable
data class BottomBarSkins(
    val background: String,
    val navigationItems: List<NavigationItemSkins> = emptyList(),
)

/** The navigation items every skin must draw (home, new film, task, me). */
val REQUIRED_SKINS_NAVIGATION_IDS = listOf("home", "new_film", "task", "me")

/** A skin's dark mode as the server names it. */
enum class SkinsDarkMode {
    Light,
    Dark;

    companion object {
        fun fromString(value: String?): SkinsDarkMode? =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) }
    }
}

/** A theme (skin template) the skin store groups skins under. */
@Serializable
data class ThemeConfig(
    val id: String,
    val name: String,
    val coverUrl: String = "",
    val isDefault: Boolean = false,
)

/** `skin.json` of a built-in default skin. */
@Serializable
data class DefaultSkinMeta(
    val skinsId: String,
    val skinsName: String,
    val primaryColor: String = "",
)

/** True when the URL points at WebP (path suffix, or a format,webp / format=webp query parameter). */
internal fun String.isWebPResourceUrl(): Boolean {
    val u = lowercase()
    val path = u.substringBefore('?')
    // With no '?' the query is empty, so only the path suffix can match.
    val query = u.substringAfter('?', "")
    return path.endsWith(".webp") ||
        "format,webp" in query ||
        "format=webp" in query
}
