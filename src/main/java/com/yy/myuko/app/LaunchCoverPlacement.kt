package com.yy.myuko.app

import android.graphics.Rect

/**
 * Landscape placement of the launch cover image: fitted to the container height and centred in
 * the width left of [trailingInset]; null when the container is not landscape or the image does
 * not fit.
 */
fun launchCoverLandscapeImageRect(
    containerWidth: Int,
    containerHeight: Int,
    imageIntrinsicWidth: Int,
    imageIntrinsicHeight: Int,
    trailingInset: Int = 0,
): Rect? {
    if (containerWidth <= containerHeight || imageIntrinsicWidth <= 0 || imageIntrinsicHeight <= 0) return null
    val room = containerWidth - trailingInset
    val width = (containerHeight.toLong() * imageIntrinsicWidth / imageIntrinsicHeight).toInt()
    if (room <= 0 || width > room) return null
    val left = (room - width) / 2
    return Rect(left, 0, left + width, containerHeight)
}

/**
 * Portrait placement: fitted to the container width and centred vertically; null without a
 * usable container or image.
 */
fun launchCoverPortraitImageRect(
    containerWidth: Int,
    containerHeight: Int,
    imageIntrinsicWidth: Int,
    imageIntrinsicHeight: Int,
): Rect? {
    if (containerWidth <= 0 || containerHeight <= 0 || imageIntrinsicWidth <= 0 || imageIntrinsicHeight <= 0) return null
    val height = (containerWidth.toLong() * imageIntrinsicHeight / imageIntrinsicWidth).toInt()
    val top = (containerHeight - height) / 2
    return Rect(0, top, containerWidth, top + height)
}
