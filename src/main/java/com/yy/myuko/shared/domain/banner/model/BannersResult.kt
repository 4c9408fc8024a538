/*
 * Gives the banner list its own type through an inline value class with a single list property.
 */
package com.yy.myuko.shared.domain.banner.model

@JvmInline
value class BannersResult(val banners: List<Banner>)
