package com.yy.myuko.shared.data.cache

/**
 * [CacheFirstLoader] 的持久层：按 owner 与 key 存取值，以及值的拉取时间。
 * 不记拉取时间的实现可以不覆盖 fetchedAt 三个方法。
 */
interface CacheFirstStore<T> {
    fun read(owner: String, key: String): T?

    fun write(owner: String, key: String, value: T)

    fun remove(owner: String, key: String)

    fun readFetchedAt(owner: String, key: String): Long? = null

    fun writeFetchedAt(owner: String, key: String, millis: Long) {}

    fun removeFetchedAt(owner: String, key: String) {}

    /** 删掉 [owner] 名下的全部条目。 */
    fun clearOwner(owner: String)
}
