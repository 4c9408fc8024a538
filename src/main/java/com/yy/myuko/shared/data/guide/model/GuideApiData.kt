package com.yy.myuko.shared.data.guide.model

import kotlinx.serialization.Serializable

// Backend `data` payload for guide list.
@Serializable
data class GuideApiData(
    val success: Boolean,
    val message: String,
    val guides: List<GuideApiInfo>,
)
