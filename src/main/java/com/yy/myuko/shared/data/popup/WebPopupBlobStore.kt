/*
 * Stores one text per name. The in-memory variant keeps them in a HashMap and guards every access
 * by synchronizing on that map.
 */
package com.yy.myuko.shared.data.popup

/** 弹窗正文的按名存取（一名一份文本）。 */
interface WebPopupBlobStore {
    /**
     * Returns null when nothing is stored under the name.
     */
    fun read(name: String): String?

    fun write(name: String, text: String)

    fun delete(name: String)

    fun names(): Set<String>
}

/** 只在内存里的 [WebPopupBlobStore]，没有可用目录时用，进程结束即丢。 */
class InMemoryWebPopupBlobStore : WebPopupBlobStore {
    private val blobs = HashMap<String, String>()

    override fun read(name: String): String? = synchronized(blobs) { blobs[name] }

    override fun write(name: String, text: String) {
        synchronized(blobs) { blobs[name] = text }
    }

    override fun delete(name: String) {
        synchronized(blobs) { blobs.remove(name) }
    }

    /**
     * Returns a copy of the keys, so callers can delete while iterating over the result.
     */
    override fun names(): Set<String> = synchronized(blobs) { blobs.keys.toSet() }
}
