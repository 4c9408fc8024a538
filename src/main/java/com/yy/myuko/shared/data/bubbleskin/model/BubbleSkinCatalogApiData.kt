package com.yy.myuko.shared.data.bubbleskin.model

import com.yy.myuko.feature.textbubble.model.TextBubbleSkin
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** The bubble-skin catalogue as the server sends it. */
@Serializable
data class BubbleSkinCatalogApiData(
    val version: Long = 0L,
    val styles: List<BubbleSkinStyleApiData> = emptyList(),
)

/**
 * One style of the catalogue: its id, the skin protocol, the base URL its asset names resolve
 * against, and the text mode ("overlay" or "static").
 */
@Serializable
data class BubbleSkinStyleApiData(
    val styleId: String = "",
    val skin: TextBubbleSkin? = null,
    val assetBaseUrl: String = "",
    val textMode: String? = null,
)

/** The serializer of [BubbleSkinStyleApiData], for payloads that embed one style. */
val BubbleSkinStyleApiDataSerializer: KSerializer<BubbleSkinStyleApiData> = BubbleSkinStyleApiData.serializer()
