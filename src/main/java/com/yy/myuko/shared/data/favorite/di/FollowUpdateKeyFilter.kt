/*
 * Accepts only keys like "abc#12": a non-blank part before the first '#' and a positive integer
 * after it.
 */
package com.yy.myuko.shared.data.favorite.di

/** 只提醒形如 "targetId#集数" 且两段都有值的更新键。 */
internal fun followUpdateKeyFilter(key: String): Boolean {
    val targetId = key.substringBefore('#', "")
    val episodes = key.substringAfter('#', "").toIntOrNull()
    return targetId.isNotBlank() && episodes != null && episodes > 0
}
