/*
 * Declares the skins feature's surface: the current skin as both a snapshot and a flow, state
 * flows for per-mode server defaults, the home template with its parameters, and themes, plus
 * suspend calls that each report their outcome as a Result.
 */
package com.yy.myuko.business.skins.api

import coil3.ImageLoader
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.models.ThemeConfig
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** The skins feature as the app sees it: current skin, server defaults, templates, switching. */
interface SkinsManager {
    /**
     * A plain read for one-off checks; observers should collect currentSkinsFlow instead, since
     * this value gives no notice of change.
     */
    val currentSkins: SkinsConfig?
    val currentSkinsFlow: Flow<SkinsConfig?>
    val currentSkinsUserPicked: StateFlow<Boolean>
    val serverDefaultsByMode: StateFlow<Map<ActualDarkMode, SkinsConfig>>
    val serverDefaultExplicitModes: StateFlow<Set<ActualDarkMode>>
    val homeTemplate: StateFlow<String?>
    val homeTemplateParams: StateFlow<Map<String, String>>
    val themes: StateFlow<List<ThemeConfig>>
    val skinsImageLoader: ImageLoader

    suspend fun getSkinsList(): Result<List<SkinsConfig>>
    suspend fun switchSkins(skinsId: String?): Result<SkinsConfig>
    suspend fun refreshCurrentSkins(): Result<SkinsConfig?>
    suspend fun restoreAndRefresh(): Result<SkinsConfig?>
}
