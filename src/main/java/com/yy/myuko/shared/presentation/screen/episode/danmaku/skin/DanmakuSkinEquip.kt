package com.yy.myuko.shared.presentation.screen.episode.danmaku.skin

import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.koin.mp.KoinPlatform

/** The danmaku skin the user sends with, as its benefit key, read from the saved send style. */
object DanmakuSkinEquip {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** "danmaku.skin." plus the send style's skin id; null when none is set or danmaku are not wired. */
    val equippedKey: StateFlow<String?> by lazy {
        val repository = KoinPlatform.getKoinOrNull()?.getOrNull<DanmakuRepository>()
        (repository?.observeConfig() ?: emptyFlow())
            .map { config -> config.sendSkinId?.let { "danmaku.skin.$it" } }
            .stateIn(scope, SharingStarted.Eagerly, null)
    }
}
