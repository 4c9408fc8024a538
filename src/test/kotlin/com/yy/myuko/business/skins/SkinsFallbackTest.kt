package com.yy.myuko.business.skins

import com.yy.myuko.business.skins.data.local.DefaultSkinSource
import com.yy.myuko.business.skins.data.models.BottomBarSkins
import com.yy.myuko.business.skins.data.models.DefaultSkinMeta
import com.yy.myuko.business.skins.data.models.HomeSkins
import com.yy.myuko.business.skins.data.models.NavigationItemSkins
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.models.withBundledLoadingFallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class SkinsFallbackTest {
    private val bundled = DefaultSkinSource.buildConfig(
        mode = "dark",
        meta = DefaultSkinMeta("d1", "默认", "#FF6600"),
        taskDecorativeImage = null,
        uriOf = { "res://$it" },
        playerLoading = null,
        pageLoading = "res://page.webp",
        searchLoading = null,
        refreshLoading = null,
    )

    @Test
    fun bundledDefaultSkinIsBuiltFromItsImages() {
        assertEquals("dark", bundled.supportedDarkMode)
        assertEquals(listOf("home", "new_film", "task", "me"), bundled.bottomBar.navigationItems.map { it.itemId })
        assertEquals("res://page.webp", bundled.loading?.page)
        assertNull(bundled.loading?.search)
    }

    @Test
    fun serverSkinBorrowsOnlyWhatItLacksFromTheBundledOne() {
        // The server skin's bottom bar background is an empty string, so the merged background
        // comes from the bundled skin.
        val server = SkinsConfig(
            skinsId = "s1",
            skinsName = "春",
            home = HomeSkins("https://cdn/home.png"),
            bottomBar = BottomBarSkins("", listOf(NavigationItemSkins("newFilm", "https://cdn/nf.png"))),
        )
        val merged = server.withBundledLoadingFallback(bundled)
        assertEquals("https://cdn/home.png", merged.home.background)
        assertEquals("res://bottombar_background.png", merged.bottomBar.background)
        // "newFilm" is the same item as the bundled "new_film": the server icon stays, the others are added.
        assertEquals(listOf("new_film", "home", "task", "me"), merged.bottomBar.navigationItems.map { it.itemId })
        assertEquals("https://cdn/nf.png", merged.bottomBar.navigationItems.first().iconUrl)
        assertEquals("res://page.webp", merged.loading?.page)
        // With no bundled skin, the same server instance comes back, not a copy.
        assertSame(server, server.withBundledLoadingFallback(null))
    }
}
