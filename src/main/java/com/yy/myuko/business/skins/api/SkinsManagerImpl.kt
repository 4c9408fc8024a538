/*
 * Implements SkinsManager as a pass-through: every flow, value and suspend call forwards to
 * SkinsRepositoryImpl, and the image loader comes from SkinsImageLoaderFactory, so the behaviour
 * behind each member sits in those two types.
 */
package com.yy.myuko.business.skins.api

import coil3.ImageLoader
import com.yy.myuko.business.skins.cache.SkinsCacheManager
import com.yy.myuko.business.skins.cache.SkinsImageLoaderFactory
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.repository.SkinsRepositoryImpl

/** [SkinsManager] over the repository; images load through the skins image loader. */
class SkinsManagerImpl(
    private val repository: SkinsRepositoryImpl,
    private val cacheManager: SkinsCacheManager,
    private val imageLoaderFactory: SkinsImageLoaderFactory,
) : SkinsManager {
    /**
     * A getter rather than a stored value, so each read sees the repository's value at that
     * moment.
     */
    override val currentSkins: SkinsConfig? get() = repository.currentSkinsValue
    /**
     * These are assigned once at construction, so they are the repository's own flow objects,
     * shared with anyone else observing the repository.
     */
    override val currentSkinsFlow = repository.currentSkins
    override val currentSkinsUserPicked = repository.currentSkinsUserPicked
    override val serverDefaultsByMode = repository.serverDefaultsByMode
    override val serverDefaultExplicitModes = repository.serverDefaultExplicitModes
    override val homeTemplate = repository.homeTemplate
    override val homeTemplateParams = repository.homeTemplateParams
    override val themes = repository.themes
    /**
     * Read from the factory on every access, so callers get whichever loader the factory holds at
     * that moment.
     */
    override val skinsImageLoader: ImageLoader get() = imageLoaderFactory.skinsImageLoader

    override suspend fun getSkinsList() = repository.getSkinsList()
    override suspend fun switchSkins(skinsId: String?) = repository.switchSkins(skinsId)
    override suspend fun refreshCurrentSkins() = repository.refreshCurrentSkins()
    override suspend fun restoreAndRefresh() = repository.restoreAndRefresh()
}
