/*
 * A guide entry with its text, link, numeric type and status, and timestamps.
 */
package com.yy.myuko.shared.domain.guide.model

data class Guide(
    val id: Int,
    val title: String,
    val content: String,
    val description: String,
    val url: String,
    val type: Int,
    val status: Int,
    val createdAt: Long,
    val updatedAt: Long,
)
