package com.yy.myuko.business.skins

import org.jetbrains.compose.resources.MissingResourceException

/** The skins module's bundled resources (`files/...`), read from the class path. */
object Res {
    suspend fun readBytes(path: String): ByteArray =
        Res::class.java.classLoader.getResourceAsStream(path)?.use { it.readBytes() }
            ?: throw MissingResourceException(path)

    fun getUri(path: String): String =
        Res::class.java.classLoader.getResource(path)?.toString() ?: throw MissingResourceException(path)
}
