/*
 * Reads and writes the raw catalog reply through a RawResponseCache named bubbleSkinCache, under a
 * single key.
 */
package com.yy.myuko.shared.data.bubbleskin.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.bubbleskin.model.BubbleSkinCatalogApiData
import com.yy.myuko.shared.data.cache.RawResponseCache

/** 气泡皮肤目录的本地缓存：存服务端原始响应，冷启动时先用它。 */
class BubbleSkinSettings(factory: Settings.Factory) {
    private val cache = RawResponseCache(factory, "bubbleSkinCache")

    fun readCatalog(): BubbleSkinCatalogApiData? = cache.read(CATALOG_KEY, BubbleSkinCatalogApiData.serializer())

    fun writeCatalog(data: BubbleSkinCatalogApiData) {
        cache.write(CATALOG_KEY, BubbleSkinCatalogApiData.serializer(), data)
    }

    private companion object {
        /**
         * Built with RawResponseCache.globalKey; readCatalog and writeCatalog share this one key.
         */
        val CATALOG_KEY = RawResponseCache.globalKey("bubbleSkinCatalog")
    }
}
