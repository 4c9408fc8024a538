package com.yy.myuko.shared.data.danmaku.model

import com.yy.myuko.component.datastore.JsonDataStoreSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** 本地持久化的弹幕设置；默认值与 [com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig] 一致。 */
@Serializable
data class DanmakuPreferences(
    val enabled: Boolean = true,
    val opacity: Float = 0.8f,
    val fontSizeSp: Float = 18f,
    val displayArea: Float = 1f,
    val speedDpPerSecond: Float = 88f,
    val blockedWords: List<String> = emptyList(),
    val blockedWordsEnabled: Boolean = false,
    val sendColorHex: String = "#FFFFFF",
    val sendFontSize: Int = 25,
    val sendPosition: String = "scroll",
    val sendSkinId: String? = null,
    val sendSkinOwner: String? = null,
    val blockScroll: Boolean = false,
    val blockTop: Boolean = false,
    val blockBottom: Boolean = false,
    val blockColorful: Boolean = false,
    val blockCount: Boolean = false,
    val blockAdvanced: Boolean = false,
    val preventOverlap: Boolean = true,
)

/** [DanmakuPreferences] 的 JSON 文件序列化；未知键忽略，缺省键取默认值。 */
fun DanmakuPreferencesSerializer(): JsonDataStoreSerializer<DanmakuPreferences> =
    JsonDataStoreSerializer(DanmakuPreferences(), DanmakuPreferences.serializer(), Json { ignoreUnknownKeys = true })
