/*
 * Wraps the list of guides returned by a guide query.
 */
package com.yy.myuko.shared.domain.guide.model

data class GuidesResult(
    val guides: List<Guide>,
)
