@file:JvmName("AdSourceForceFilterKt")

package com.yy.myuko.feature.advertising

/**
 * The ad network (firm) ids [AdSourceForceFilter] can exclude around a forced network: the ids the
 * app's own filters and gates name ([Abi32NetworkFilter]'s static lists, the Kuaishou start gate).
 */
@JvmField
internal val KNOWN_NETWORK_IDS: List<Int> = listOf(13, 19, 22, 30, 35)
