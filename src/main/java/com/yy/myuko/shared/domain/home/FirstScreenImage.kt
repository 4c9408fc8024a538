/*
 * Pairs an image URL with the first-screen slot it fills.
 */
package com.yy.myuko.shared.domain.home

data class FirstScreenImage(
    val url: String,
    val slot: FirstScreenImageSlot,
)
