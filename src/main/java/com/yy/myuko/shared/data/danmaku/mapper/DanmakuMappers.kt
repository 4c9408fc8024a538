/*
 * Converts danmaku data between API items, local snapshots, stored preferences, server key-value
 * settings and domain models. Skin mapping is tolerant field by field: bad fields are logged and
 * dropped, and only a bad id or name drops the whole skin. Server settings fall back to a supplied
 * config key by key. Blocked words travel as a JSON array: they are normalized when written and
 * rejected when read unless already normalized.
 */
package com.yy.myuko.shared.data.danmaku.mapper

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.bubbleskin.mapper.toDomainOrNull
import com.yy.myuko.shared.data.bubbleskin.model.BubbleSkinStyleApiData
import com.yy.myuko.shared.data.bubbleskin.model.BubbleSkinStyleApiDataSerializer
import com.yy.myuko.shared.data.danmaku.model.DanmakuApiItem
import com.yy.myuko.shared.data.danmaku.model.DanmakuCoinCheckApiData
import com.yy.myuko.shared.data.danmaku.model.DanmakuFoldApiData
import com.yy.myuko.shared.data.danmaku.model.DanmakuListRequest
import com.yy.myuko.shared.data.danmaku.model.DanmakuPreferences
import com.yy.myuko.shared.data.danmaku.model.DanmakuServerConfigApiData
import com.yy.myuko.shared.data.danmaku.model.DanmakuSkinApiItem
import com.yy.myuko.shared.data.danmaku.model.DanmakuSnapshotItem
import com.yy.myuko.shared.data.danmaku.model.SendDanmakuRequest
import com.yy.myuko.shared.domain.danmaku.model.Danmaku
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockedWordPolicy
import com.yy.myuko.shared.domain.danmaku.model.DanmakuCoinCheck
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuFoldConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuFoldMode
import com.yy.myuko.shared.domain.danmaku.model.DanmakuServerConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkin
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkinKind
import com.yy.myuko.shared.domain.danmaku.model.DanmakuType
import com.yy.myuko.shared.domain.danmaku.model.DanmakuTypeBlock
import com.yy.myuko.shared.domain.danmaku.model.SendDanmakuInput
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Shared tag for the warning and info diagnostics that the skin helpers log when they drop a
 * field, a bubble section or a whole skin.
 */
private val danmakuSkinMapperLogger = logger("DanmakuSkinMapper")

/** 宽松解析皮肤里的 `bubble` 段：忽略未知键。 */
private val danmakuSkinBubbleJson = Json {
    // Extra keys inside a bubble object are skipped rather than failing the whole bubble decode.
    ignoreUnknownKeys = true
    // Lenient mode also accepts looser JSON literals, such as unquoted strings, inside the bubble
    // element.
    isLenient = true
}

/** 只接受 `#RRGGBB` / `#RRGGBBAA` 十六进制色，其余返回 null。 */
private val DANMAKU_SKIN_COLOR_PATTERN = Regex("""^#(?:[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$""")

/**
 * Default strict Json, used both to encode blocked words in toServerValues and to decode them in
 * decodeBlockedWords, so both sides agree on the format.
 */
private val blockedWordsJson = Json

/**
 * Trims before matching, so " #FF0000 " yields "#FF0000". Inputs such as "#fff", "red" or
 * "#FF0000FF00" give null, and null stays null.
 */
private fun danmakuSkinColorOrNull(raw: String?): String? =
    raw?.trim()?.takeIf { it.matches(DANMAKU_SKIN_COLOR_PATTERN) }

/** 拿到手的元素本来是什么形状，用于诊断日志。 */
private fun danmakuSkinShapeName(element: JsonElement): String = when (element) {
    is JsonNull -> "null"
    is JsonArray -> "数组"
    is JsonObject -> "对象"
    is JsonPrimitive -> if (element.isString) "字符串" else "非字符串值"
}

/**
 * 解出屏蔽词列表；解不出、未经规范化或有词超长时整条作废（返回 null）。
 */
private fun decodeBlockedWords(raw: String): List<String>? {
    // Anything other than a JSON array of strings raises SerializationException, and the whole
    // list becomes null so callers fall back instead of keeping a partial list.
    val words = try {
        blockedWordsJson.decodeFromString<List<String>>(raw)
    } catch (e: SerializationException) {
        return null
    }
    // Accepts the list only if normalize returns an equal list, same elements in the same order.
    // Otherwise it is rejected rather than silently rewritten.
    if (words != DanmakuBlockedWordPolicy.normalize(words)) return null
    // The 20-character cap is measured with characterCount, and a single 21-character word voids
    // the whole list. An empty list passes, because all() on an empty list is true.
    return words.takeIf { list -> list.all { DanmakuBlockedWordPolicy.characterCount(it) <= 20 } }
}

/**
 * `JsonNull` 当缺省（返回 null），非标量形状也返回 null；标量原语取其内容。
 */
private fun JsonElement?.skinLegacyString(): String? = when (val e = this) {
    // Any primitive yields its content, so a number 42 gives "42" and true gives "true". Arrays
    // and objects give null, and nothing is logged here.
    null -> null
    is JsonNull -> null
    else -> (e as? JsonPrimitive)?.content
}

/**
 * 该是字符串、但给成别的形状时只丢这一字段并落诊断；没字段或 JsonNull 一律返回 null。
 */
private fun DanmakuSkinApiItem.skinString(field: String, element: JsonElement?): String? {
    // A missing field and an explicit JSON null both return null without a log entry; only wrong
    // shapes are logged.
    if (element == null || element is JsonNull) return null
    // Stricter than skinLegacyString: an unquoted number or boolean is not isString, so it is
    // logged and dropped.
    return (element as? JsonPrimitive)?.takeIf { it.isString }?.content ?: run {
        danmakuSkinMapperLogger.w(
            "弹幕皮肤 ${id.skinLegacyString()}：$field 形状不对（${danmakuSkinShapeName(element)}），丢掉该项",
        )
        null
    }
}

/** 解不出气泡段时落诊断并返回 null。 */
private fun DanmakuSkinApiItem.skinBubbleOrNull(): BubbleSkinStyleApiData? {
    // A missing bubble returns null silently, and so does an explicit JSON null on the next line.
    val element = bubble ?: return null
    if (element is JsonNull) return null
    // runCatching catches every exception from the decode, not only serialization errors. The log
    // records the exception's simple class name.
    return runCatching {
        danmakuSkinBubbleJson.decodeFromJsonElement(BubbleSkinStyleApiDataSerializer, element)
    }.onFailure { e ->
        danmakuSkinMapperLogger.w(
            "弹幕皮肤 ${id.skinLegacyString()}：bubble 形状不对（${danmakuSkinShapeName(element)}，${e::class.simpleName}），丢掉气泡段",
        )
    }.getOrNull()
}

/** 只保留落在 [startMs, endMs] 内的弹幕；边界为 null 表示不限。 */
fun List<Danmaku>.filterByTimeRange(startMs: Long?, endMs: Long?): List<Danmaku> =
    filter { danmaku ->
        (startMs == null || danmaku.timeMs >= startMs) &&
            (endMs == null || danmaku.timeMs <= endMs)
    }

/** 非有限值（NaN / ±∞）返回 null。 */
private fun Float.finiteOrNull(): Float? = takeIf { it.isFinite() }

/** 类型 7 且内容被方括号包住的是高级弹幕。 */
fun isAdvancedDanmaku(type: Int, text: String): Boolean =
    type == 7 && text.trim().let { it.startsWith("[") && it.endsWith("]") }

/**
 * Returns null both when the key is absent and when decodeBlockedWords rejects the value, so
 * callers cannot tell the two cases apart.
 */
fun Map<String, String>.toDanmakuBlockedWordsOrNull(): List<String>? =
    this["danmaku.block_words"]?.let { decodeBlockedWords(it) }

/** 从服务端键值还原配置；缺失或不合法的项沿用 [fallback]。 */
fun Map<String, String>.toDanmakuConfig(fallback: DanmakuConfig): DanmakuConfig {
    // Trimmed and lowercased first, so " TRUE " gives true and "0" gives false. "yes", a blank
    // value or a missing key keeps fallback.enabled.
    val enabled = when (this["danmaku.enabled"]?.trim()?.lowercase()) {
        "1", "true" -> true
        "0", "false" -> false
        else -> fallback.enabled
    }
    // Out-of-range opacity is clamped, not rejected: "1.5" becomes 1.0 and "-2" becomes 0.0.
    // finiteOrNull keeps NaN away from coerceIn, which would otherwise let it through unchanged.
    val opacity = this["danmaku.opacity"]?.toFloatOrNull()?.finiteOrNull()?.coerceIn(0f, 1f)
        ?: fallback.opacity
    // Font size is rejected rather than clamped: "0" or "250" falls back, while "200" is kept.
    val fontSizeSp = this["danmaku.font_size"]?.toFloatOrNull()?.finiteOrNull()
        ?.takeIf { it > 0f && it <= 200f }
        ?: fallback.fontSizeSp
    // Clamped to 0..1 like opacity, so "3" becomes 1.0.
    val displayArea = this["danmaku.display_area"]?.toFloatOrNull()?.finiteOrNull()?.coerceIn(0f, 1f)
        ?: fallback.displayArea
    // Speed must lie in (0, 2000]. For example, "2500" or "-10" falls back to
    // fallback.speedDpPerSecond.
    val speedDpPerSecond = this["danmaku.speed"]?.toFloatOrNull()?.finiteOrNull()
        ?.takeIf { it > 0f && it <= 2000f }
        ?: fallback.speedDpPerSecond
    // A rejected list falls back to the whole fallback list, not to an empty list.
    val blockedWords = this["danmaku.block_words"]?.let { decodeBlockedWords(it) }
        ?: fallback.blockedWords
    // Only the six keys above come from the server. Every other field is copied from fallback,
    // matching the keys toServerValues writes.
    return DanmakuConfig(
        enabled = enabled,
        opacity = opacity,
        fontSizeSp = fontSizeSp,
        displayArea = displayArea,
        speedDpPerSecond = speedDpPerSecond,
        blockedWords = blockedWords,
        blockedWordsEnabled = fallback.blockedWordsEnabled,
        sendColorHex = fallback.sendColorHex,
        sendFontSize = fallback.sendFontSize,
        sendPosition = fallback.sendPosition,
        sendSkinId = fallback.sendSkinId,
        sendSkinOwner = fallback.sendSkinOwner,
        typeBlock = fallback.typeBlock,
        preventOverlap = fallback.preventOverlap,
    )
}

/**
 * A blank playerCode is sent as null, and the optional time bounds are passed through unchanged.
 */
fun EpisodeKey.toDanmakuListRequest(startMs: Long?, endMs: Long?): DanmakuListRequest =
    DanmakuListRequest(videoId, playerCode.ifBlank { null }, episodeNum, startMs, endMs)

fun DanmakuApiItem.toDomain(
    episodeKey: EpisodeKey,
    @Suppress("UNUSED_PARAMETER") currentUserId: String,
) = Danmaku(
    id = id,
    episodeKey = episodeKey,
    content = text,
    timeMs = time,
    color = color,
    fontSize = fontSize,
    type = when (type) {
        // API codes 1 and 2 map to Top and Bottom, and any other value, 7 included, becomes
        // Scroll. The advanced flag is derived separately from the type and the text.
        1 -> DanmakuType.Top
        2 -> DanmakuType.Bottom
        else -> DanmakuType.Scroll
    },
    author = author,
    likes = likes,
    skinId = skinId,
    effect = effect,
    isSelf = isSelf,
    authorType = authorType,
    canReport = canReport,
    canBlock = canBlock,
    reportableTarget = reportableTarget,
    liked = liked,
    advanced = isAdvancedDanmaku(type, text),
)

/**
 * 逐字段宽容映射皮肤：id / name 形状不对丢掉这一款，其余字段形状不对只丢该项。
 */
fun DanmakuSkinApiItem.toDomainOrNull(): DanmakuSkin? {
    // The id may arrive as a string or a number. A missing id, JSON null, array or object drops
    // the skin.
    val skinId = id.skinLegacyString()
    if (skinId == null) {
        danmakuSkinMapperLogger.w(
            "弹幕皮肤：id 缺失或形状不对（${id?.let { danmakuSkinShapeName(it) } ?: "缺"}），丢掉这一款",
        )
        return null
    }
    // name 缺省归成 ""；给了却形状不对就丢掉这一款。
    val nameElement = name
    // A missing or null name becomes "". A name given as an array or object drops the skin.
    val skinName = if (nameElement != null && nameElement !is JsonNull) {
        nameElement.skinLegacyString() ?: run {
            danmakuSkinMapperLogger.w("弹幕皮肤 $skinId：name 形状不对（${danmakuSkinShapeName(nameElement)}），丢掉这一款")
            return null
        }
    } else {
        ""
    }

    val previewElement = previewUrl
    // A previewUrl of the wrong shape is logged and replaced with "", but the skin is kept.
    val preview = if (previewElement != null && previewElement !is JsonNull) {
        previewElement.skinLegacyString() ?: run {
            danmakuSkinMapperLogger.w(
                "弹幕皮肤 $skinId：previewUrl 形状不对（${danmakuSkinShapeName(previewElement)}），丢掉该项",
            )
            ""
        }
    } else {
        ""
    }

    // 渐变两端都合法才保留，否则两端都丢。
    val gradientStart = danmakuSkinColorOrNull(skinString("gradientStartColor", gradientStartColor))
    // Both colors are parsed before pairing. For example, a start of "#112233" with an end of
    // "bad" leaves both gradient colors null.
    val gradientEnd = danmakuSkinColorOrNull(skinString("gradientEndColor", gradientEndColor))
    // Builds the pair only when both ends are valid, so a gradient never has one side set.
    val gradient = gradientStart?.takeIf { gradientEnd != null }
        ?.let { it to gradientEnd }

    // Stroke and text colors are independent; an invalid value makes only that color null.
    val stroke = danmakuSkinColorOrNull(skinString("strokeColor", strokeColor))

    val text = danmakuSkinColorOrNull(skinString("textColor", textColor))

    // 气泡解不出或是固定图时只丢气泡段，皮肤本身保留。
    val bubble = skinBubbleOrNull()
        ?.toDomainOrNull()
        ?.let { bubble ->
            if (bubble.isFixedImage) {
                danmakuSkinMapperLogger.w(
                    "弹幕皮肤 $skinId：气泡 ${bubble.styleId} 是固定图，弹幕只用可拉伸气泡，丢掉气泡段",
                )
                null
            } else {
                bubble
            }
        }

    val avatar = skinString("avatarUrl", avatarUrl)?.trim()?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
    // Blank or whitespace-only strings become null, and the same applies to effect on the next
    // line.
    val benefitKey = skinString("benefitKey", benefitKey)?.trim()?.takeIf { it.isNotEmpty() }
    val effect = skinString("effect", effect)?.trim()?.takeIf { it.isNotEmpty() }
    // kind 不认识时落诊断，留空。
    val kindWire = skinString("kind", kind)
    // An unknown kind is logged only when non-blank. In either case the kind stays null.
    val parsedKind = kindWire?.let {
        DanmakuSkinKind.fromWire(it).also { k ->
            if (k == null && it.isNotBlank()) {
                danmakuSkinMapperLogger.w("弹幕皮肤 $skinId：kind=$it 不认识，按字段推断")
            }
        }
    }

    val skin = DanmakuSkin(
        id = skinId,
        name = skinName,
        previewUrl = preview,
        strokeColor = stroke,
        gradientStartColor = gradient?.first,
        gradientEndColor = gradient?.second,
        textColor = text,
        bubble = bubble,
        avatarUrl = avatar,
        benefitKey = benefitKey,
        effect = effect,
        kind = parsedKind,
    )
    // 声明成 effect 却没带 effect 时只落诊断，不丢款。
    if (skin.kind == DanmakuSkinKind.Effect && skin.effect == null) {
        danmakuSkinMapperLogger.i(
            "弹幕皮肤 $skinId：kind=effect 没带 effect（特效关），保留特效款分组，不画特效",
        )
    }
    // The skin is returned even when it declares kind Effect but carries no effect; that case is
    // only logged.
    return skin
}

/**
 * Sending uses its own codes: Scroll 1, Top 2, Bottom 3. A blank playerCode is again sent as null.
 */
fun SendDanmakuInput.toRequest(): SendDanmakuRequest = SendDanmakuRequest(
    episodeKey.videoId,
    content,
    timeMs,
    when (type) {
        DanmakuType.Scroll -> 1
        DanmakuType.Top -> 2
        DanmakuType.Bottom -> 3
    },
    fontSize,
    color,
    episodeKey.playerCode.ifBlank { null },
    episodeKey.episodeNum,
    skinId,
)

/**
 * Snapshot items hold no server permissions, so isSelf is computed by comparing author with
 * currentUserId, authorType is fixed to "user", and the report and block flags are false.
 */
fun DanmakuSnapshotItem.toDomain(
    episodeKey: EpisodeKey,
    currentUserId: String,
) = Danmaku(
    id = id,
    episodeKey = episodeKey,
    content = content,
    timeMs = timeMs,
    color = color,
    fontSize = fontSize,
    type = when (type) {
        // Reads the codes toSnapshotItem writes: 1 Top, 2 Bottom, and 0 or 7 become Scroll.
        1 -> DanmakuType.Top
        2 -> DanmakuType.Bottom
        else -> DanmakuType.Scroll
    },
    author = author,
    likes = likes,
    skinId = skinId,
    effect = effect,
    isSelf = author == currentUserId,
    authorType = "user",
    canReport = false,
    canBlock = false,
    reportableTarget = false,
    advanced = isAdvancedDanmaku(type, content),
)

/**
 * An advanced danmaku is written as 7 whatever its type. When read back, it becomes Scroll and is
 * marked advanced again if its content is still bracketed.
 */
fun Danmaku.toSnapshotItem() = DanmakuSnapshotItem(
    id = id,
    content = content,
    timeMs = timeMs,
    color = color,
    fontSize = fontSize,
    type = if (advanced) 7 else when (type) {
        DanmakuType.Scroll -> 0
        DanmakuType.Top -> 1
        DanmakuType.Bottom -> 2
    },
    author = author,
    likes = likes,
    skinId = skinId,
    effect = effect,
)

/**
 * Expands the flat block* preference flags into DanmakuTypeBlock; toData below does the reverse,
 * field for field.
 */
fun DanmakuPreferences.toDomain() = DanmakuConfig(
    enabled = enabled,
    opacity = opacity,
    fontSizeSp = fontSizeSp,
    displayArea = displayArea,
    speedDpPerSecond = speedDpPerSecond,
    blockedWords = blockedWords,
    blockedWordsEnabled = blockedWordsEnabled,
    sendColorHex = sendColorHex,
    sendFontSize = sendFontSize,
    sendPosition = sendPosition,
    sendSkinId = sendSkinId,
    sendSkinOwner = sendSkinOwner,
    typeBlock = DanmakuTypeBlock(
        scroll = blockScroll,
        top = blockTop,
        bottom = blockBottom,
        colorful = blockColorful,
        count = blockCount,
        advanced = blockAdvanced,
    ),
    preventOverlap = preventOverlap,
)

fun DanmakuConfig.toData() = DanmakuPreferences(
    enabled = enabled,
    opacity = opacity,
    fontSizeSp = fontSizeSp,
    displayArea = displayArea,
    speedDpPerSecond = speedDpPerSecond,
    blockedWords = blockedWords,
    blockedWordsEnabled = blockedWordsEnabled,
    sendColorHex = sendColorHex,
    sendFontSize = sendFontSize,
    sendPosition = sendPosition,
    sendSkinId = sendSkinId,
    sendSkinOwner = sendSkinOwner,
    blockScroll = typeBlock.scroll,
    blockTop = typeBlock.top,
    blockBottom = typeBlock.bottom,
    blockColorful = typeBlock.colorful,
    blockCount = typeBlock.count,
    blockAdvanced = typeBlock.advanced,
    preventOverlap = preventOverlap,
)

/**
 * 投影成服务端设置键值；屏蔽词先规范化再编码成 JSON 数组。
 */
fun DanmakuConfig.toServerValues(): Map<String, String> = mapOf(
    "danmaku.enabled" to if (enabled) "1" else "0",
    "danmaku.opacity" to opacity.toString(),
    "danmaku.font_size" to fontSizeSp.toString(),
    "danmaku.speed" to speedDpPerSecond.toString(),
    "danmaku.display_area" to displayArea.toString(),
    "danmaku.block_words" to blockedWordsJson.encodeToString(
        DanmakuBlockedWordPolicy.normalize(blockedWords),
    ),
)

/**
 * A missing fold section turns folding off; each skin that fails to map is left out of the list.
 */
fun DanmakuServerConfigApiData.toDomain(): DanmakuServerConfig =
    DanmakuServerConfig(
        // 逐款宽容：一款形状不对只丢那一款
        skins = skins.mapNotNull { it.toDomainOrNull() },
        filters = filters,
        fold = fold?.toDomain() ?: DanmakuFoldConfig.Off,
    )

fun DanmakuFoldApiData.toDomain(): DanmakuFoldConfig {
    // Only "keep", in any letter case, selects Keep. Every other value, including "merge" or
    // unknown text, selects Merge.
    val resolvedMode = if (mode.equals("keep", ignoreCase = true)) DanmakuFoldMode.Keep else DanmakuFoldMode.Merge
    // Missing enabled means true. Missing or out-of-range values become 30, 5 and 2; for example,
    // a windowSec outside WINDOW_SEC_RANGE gives 30.
    return DanmakuFoldConfig(
        enabled = enabled ?: true,
        mode = resolvedMode,
        windowSec = windowSec?.takeIf { it in DanmakuFoldConfig.WINDOW_SEC_RANGE } ?: 30,
        minCount = minCount?.takeIf { it in DanmakuFoldConfig.MIN_COUNT_RANGE } ?: 5,
        displayNum = displayNum?.takeIf { it in DanmakuFoldConfig.DISPLAY_NUM_RANGE } ?: 2,
    )
}

/**
 * Plain field-for-field copy with no validation or defaults.
 */
fun DanmakuCoinCheckApiData.toDomain(): DanmakuCoinCheck = DanmakuCoinCheck(
    coinCheckEnabled = coinCheckEnabled,
    coinThreshold = coinThreshold,
    userCoin = userCoin,
    canSend = canSend,
    exempt = exempt,
)
