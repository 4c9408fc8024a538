/*
 * Checks that loading an episode's danmaku publishes the server config's skins into
 * DanmakuSkinStoreLookup. The stub repository answers only the server config and the stored
 * config. The test then waits for the lookup's byKey map, keyed by benefit key, to become
 * non-empty.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.right
import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuServerConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkin
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.DanmakuSkinStoreLookup
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/** The server's danmaku skins (the video's danmaku config) reach the send panel's and the store's lookup when the episode's danmaku load. */
class EpisodeDanmakuSkinsTest : EpisodeViewModelTestGraph() {
    /**
     * The lookup is process-wide; clearing it after each test keeps a stale publish from
     * satisfying the isNotEmpty wait in a later test.
     */
    @After
    fun forgetSkins() = DanmakuSkinStoreLookup.publish(emptyList())

    @Test
    fun theServersSkinsArePublishedWhenTheEpisodesDanmakuLoad() = runBlocking {
        val neon = DanmakuSkin("dm-neon", "霓虹气泡", "", textColor = "#00F0FF", benefitKey = "danmaku.skin.dm-neon")
        val repository: DanmakuRepository = answering { name ->
            when (name) {
                "getServerConfig" -> DanmakuServerConfig(skins = listOf(neon)).right()
                "observeConfig" -> flowOf(DanmakuConfig())
                else -> error("not used: $name")
            }
        }
        // Only the repository is overridden; any other repository call fails the test.
        loadKoinModules(module { single { repository } })
        playFirstEpisode(EpisodeViewModel())
        // Waits for the first non-empty map and looks the skin up by its benefitKey.
        val published = withTimeout(10_000L) { DanmakuSkinStoreLookup.byKey.first { it.isNotEmpty() } }
        assertEquals(neon, published["danmaku.skin.dm-neon"])
    }
}
