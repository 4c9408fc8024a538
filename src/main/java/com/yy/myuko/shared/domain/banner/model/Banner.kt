/*
 * Immutable banner record holding its image, title, link target, placement, sort order, status and
 * start–end time range, plus an optional subtitle and badge.
 */
package com.yy.myuko.shared.domain.banner.model

import com.yy.myuko.shared.domain.home.model.HomeVideoTag

data class Banner(
    val id: String,
    val title: String,
    val imageUrl: String,
    val linkType: Int,
    val linkId: String,
    val linkUrl: String,
    val position: String,
    val sortOrder: Int,
    val status: Int,
    val startTime: Long,
    val endTime: Long,
    val subTitle: String? = null,
    val badgeTag: HomeVideoTag? = null,
    val badgeColor: String? = null,
)
