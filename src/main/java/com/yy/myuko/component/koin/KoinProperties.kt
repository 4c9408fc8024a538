package com.yy.myuko.component.koin

import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

/**
 * Flat boot properties ("kermit.severity", "ktor.client.request.url" ...). The property DSLs write
 * into [properties]; readers use it as a map.
 */
class KoinProperties(
    val properties: MutableMap<String, Any?> = linkedMapOf(),
) : Map<String, Any?> by properties

/**
 * Qualifier of the [KoinProperties] that [KoinBoot] declares in the root scope.
 */
val managedKoinProperties: Qualifier = named("managedKoinProperties")
