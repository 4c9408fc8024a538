/*
 * A versioned set of bubble skin styles that can be looked up by id.
 */
package com.yy.myuko.shared.domain.bubbleskin.model

data class BubbleSkinCatalog(
    val version: Long,
    val styles: List<BubbleSkinStyle>,
) {
    /**
     * Built on the first findStyle call; if styleIds repeat, the last matching entry in styles
     * wins.
     */
    private val stylesById: Map<String, BubbleSkinStyle> by lazy {
        styles.associateBy { it.styleId }
    }

    fun findStyle(styleId: String?): BubbleSkinStyle? =
        if (styleId.isNullOrBlank()) null else stylesById[styleId]
}
