/*
 * Serializable sort keys; each constant is written and read under its SerialName string rather
 * than its Kotlin name.
 */
package com.yy.myuko.shared.data.category.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SortOptionApiKey {
    @SerialName("comprehensive")
    Comprehensive,
    @SerialName("newest")
    Newest,
    @SerialName("hottest")
    Hottest,
    /**
     * Multi-word keys use snake_case on the wire, so TopRated maps to top_rated.
     */
    @SerialName("top_rated")
    TopRated,
    @SerialName("most_discussed")
    MostDiscussed,
}
