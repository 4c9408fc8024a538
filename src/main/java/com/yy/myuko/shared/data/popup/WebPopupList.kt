/*
 * Holds the shared Json settings for popup rules and the result of parsing a rules document.
 * Missing keeps the cache as it is. Listed carries raw entries that acceptWebPopups decodes one by
 * one, so one bad entry does not drop the rest.
 */
package com.yy.myuko.shared.data.popup

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

/** 解析远端弹窗规则文档所用的 Json：忽略未知键、宽松。 */
internal val popupRulesJson: Json = Json {
    // Unknown keys are ignored, so extra server fields do not fail decoding.
    ignoreUnknownKeys = true
    isLenient = true
}

/** 一份弹窗规则文档解出的结果。 */
sealed interface WebPopupList {
    /** 没有文档或文档不可信：保持现有缓存。 */
    data object Missing : WebPopupList

    /** 文档给出的弹窗条目（原样 JSON）与被撤回的弹窗 id。 */
    data class Listed(val entries: JsonArray, val revoked: Set<String>) : WebPopupList
}
