package com.yy.myuko.core.platform

import co.touchlab.kermit.Logger

/**
 * Kermit logger tagged with [tag]; it writes through the globally configured log writers.
 */
fun logger(tag: String): Logger = Logger.withTag(tag)

/**
 * Kermit logger tagged with the simple name of [T].
 */
inline fun <reified T : Any> logger(): Logger = logger(T::class.simpleName ?: "logger")

/**
 * Kermit logger tagged with the simple name of the receiver's class.
 */
fun Any.thisLogger(): Logger = logger(this::class.simpleName ?: "logger")
