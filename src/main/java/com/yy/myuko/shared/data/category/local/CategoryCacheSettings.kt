/*
 * Keeps category list responses as raw server data in a RawResponseCache named "categoryCache",
 * one entry per key built by typesKey.
 */
package com.yy.myuko.shared.data.category.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.category.model.TypeApiData

/**
 * 分类列表的本地缓存：每组查询参数（页、页大小、母分类、频道、是否含停用）一条，存服务端原始响应。
 */
class CategoryCacheSettings(factory: Settings.Factory) {
    private val cache = RawResponseCache(factory, "categoryCache")

    /**
     * Returns null when nothing is stored under the key.
     */
    fun readTypes(key: String): TypeApiData? = cache.read(key, TypeApiData.serializer())

    fun writeTypes(key: String, data: TypeApiData) {
        cache.write(key, TypeApiData.serializer(), data)
    }

    companion object {
        /**
         * Every argument goes into the key, and a null categoryId becomes an empty segment, so
         * null and "" share an entry. For example, (1, 20, "0", null, false) gives
         * globalKey("types:0::1:20:false").
         */
        fun typesKey(page: Int, pageSize: Int, parentId: String, categoryId: String?, includeAll: Boolean): String =
            RawResponseCache.globalKey("types:$parentId:${categoryId.orEmpty()}:$page:$pageSize:$includeAll")
    }
}
