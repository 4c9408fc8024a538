package com.yy.myuko.business.base.domain

/**
 * Pagination info.
 * Neither field is checked, so zero or negative counts pass through unchanged.
 */
data class PageInfo(
    val total: Int,
    val pages: Int,
)
