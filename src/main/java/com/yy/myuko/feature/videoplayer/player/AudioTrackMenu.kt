package com.yy.myuko.feature.videoplayer.player

import java.util.Locale

/**
 * 设置面板音轨区：给每条音轨算一个展示 label。
 *
 * 规则：
 * - 语言码 → 中文名（[audioTrackLanguageName]）：zh→国语 / en→英语 /
 *   ja→日语 / ko→韩语 / fr→法语 / de→德语 / es→西班牙语 / fra·fre/fr→法语；
 *   兼容 BCP-47 子标签（zh-CN → 国语）、ISO 639-2 三字码（jpn/cmn …）。
 * - 未知语言（诚实不猜）→ 顺序兜底「音轨 N」（N 用 UI 索引 i+1）。
 * - 同名语言歧义（如两条都叫「国语」）→ 追加序号区分：「国语（音轨 3）」。
 */
internal fun audioTrackLabels(options: List<AudioTrackOption>): List<String> {
    val names = options.map { audioTrackLanguageName(it.language) }
    return names.mapIndexed { listIndex, name ->
        val uiNo = listIndex + 1
        when {
            name == null -> "音轨 $uiNo"
            // Duplicates are numbered by list position, not engine index: ["zh","zh","en"] gives
            // 国语（音轨 1）, 国语（音轨 2）, 英语. Unknown names are handled first, so they never count as
            // duplicates.
            names.count { other -> other == name } > 1 -> "$name（音轨 $uiNo）"
            else -> name
        }
    }
}

/**
 * 语言码 → 中文语言名。归一化：trim + 转小写 + 截子标签（`zh-CN` → `zh`）。
 * 不在表中返回 null。
 */
internal fun audioTrackLanguageName(language: String): String? {
    val trimmed = language.trim().lowercase(Locale.ROOT)
    // This cuts at the first '-', then at '_', so "zh-CN" and "zh_Hant" both become "zh".
    val primary = trimmed.substringBefore('-').substringBefore('_')
    return when (primary) {
        "zh", "zho", "chi", "cmn", "chs", "cht" -> "国语"
        "en", "eng" -> "英语"
        "ja", "jpn" -> "日语"
        "ko", "kor" -> "韩语"
        "fr", "fra", "fre" -> "法语"
        "de", "deu", "ger" -> "德语"
        "es", "spa" -> "西班牙语"
        "ru", "rus" -> "俄语"
        "pt", "por" -> "葡萄牙语"
        "it", "ita" -> "意大利语"
        "th", "tha" -> "泰语"
        "yue" -> "粤语"
        else -> null
    }
}
