/*
 * Turns decoder capability queries and stream header facts into playback choices: which decoder to
 * use, how large an input buffer to request, what size ceiling to allow, and whether a level or
 * profile warning is due. Every function is stateless and can be called in any order. spsProfile,
 * judgedProfile and mediaCodecLevel turn SPS data into MediaCodecInfo.CodecProfileLevel style
 * profile and level values. pick, profileSupported and levelShortfall compare those values with
 * each decoder's reported list, and all three use coveringProfiles so a higher profile can stand
 * in for a lower one.
 */
package com.garlenex.player.engine.mao

import android.media.MediaCodecInfo

/**
 * 视频解码器能力判断：输入是解码器查询到的能力和画面的原始信息，
 * 输出是选哪个解码器、输入缓冲多大、分辨率上限多少以及是否需要告警。
 */
object VideoDecoderCaps {

    /**
     * 在阶梯（加上原始宽高）中取可播的宽高上限，阶梯里宽或高非正的档被忽略。
     * sizeOk 为 null 时视为全部可播；都不可播时只用原始宽高。
     */
    fun clampMaxSize(
        ladder: List<Pair<Int, Int>>,
        width: Int,
        height: Int,
        sizeOk: ((Int, Int) -> Boolean)?
    ): Pair<Int, Int> {
        // Rungs with a non-positive side are dropped before the original size is appended, so the
        // original always takes part. If the predicate rejects every candidate, the list falls
        // back to the original size even though it was rejected.
        val fit = (ladder.filter { it.first > 0 && it.second > 0 } + (width to height))
            .filter { sizeOk?.invoke(it.first, it.second) ?: true }
            .ifEmpty { listOf(width to height) }
        // Width and height are maximised separately, so rungs 1920x1080 and 1080x1920 give
        // 1920x1920, a size no rung offered. In the fallback below, maxByOrNull keeps the earliest
        // of equal areas, so ladder rungs win ties over the appended original.
        val wh = fit.maxOf { it.first } to fit.maxOf { it.second }
        // 各维独立取最大后的组合本身不可播时，退回面积最大的可播档
        return if (sizeOk == null || sizeOk(wh.first, wh.second)) wh
        else fit.maxByOrNull { it.first.toLong() * it.second }!!
    }

    /**
     * 由 SPS 判定需要特别检查的 profile 值：AVC High10=0x10/High422=0x20/High444=0x40，
     * HEVC Main10=0x2；其他返回 null。
     */
    fun judgedProfile(p: SpsProfile?): Int? = when {
        p == null -> null
        // AVC profile_idc 110, 122 and 244 become the flags that coveringProfiles expands, and any
        // other AVC profile yields null.
        p.codec == Codec.AVC -> when (p.profileIdc) {
            0x6E -> 0x10  // High 10
            0x7A -> 0x20  // High 4:2:2
            0xF4 -> 0x40  // High 4:4:4 Predictive
            else -> null
        }
        // Only HEVC reaches this branch: profile 2, or profile 1 with a bit depth of 10, is
        // treated as Main10 and returned as 2.
        p.profileIdc == 2 || (p.profileIdc == 1 && p.bitDepth == 10) -> 2  // HEVC Main10
        else -> null
    }

    /** maxHeight 大于 0 时把高度限制在 maxHeight 以内。 */
    fun ladderCapHeight(height: Int, maxHeight: Int): Int =
        if (maxHeight > 0) minOf(height, maxHeight) else height

    /**
     * 解码器在能覆盖该 profile 的各档中报告的最高 level 低于码流 level 时返回说明，否则返回 null。
     */
    fun levelShortfall(d: Decoder?, profile: Int?, streamLevel: Int?): String? =
        if (d != null && profile != null && streamLevel != null && d.profileLevels.isNotEmpty()) {
            val ms = coveringProfiles(profile)
            // A decoder with no entry in the covering set gives a null maxLevel and so no message.
            // streamLevel is compared as a plain Int, so it must use the same scale as the
            // reported levels.
            val maxLevel = d.profileLevels.filter { it.first in ms }.maxOfOrNull { it.second }
            if (maxLevel != null && maxLevel < streamLevel)
                "${d.name} profile=0x${Integer.toHexString(profile)} maxLevel=0x${Integer.toHexString(maxLevel)} < stream 0x${Integer.toHexString(streamLevel)}"
            else null
        } else null

    // 按 mime 估算单帧输入缓冲上限；宽高非正或 mime 未知时返回 null。
    // AVC 按 16x16 宏块对齐计算。
    fun maxInputSize(mime: String, width: Int, height: Int): Int? {
        // The product is computed as a Long so large frames cannot overflow Int, and a
        // non-positive side returns null at once.
        val px = if (width > 0 && height > 0) width * height.toLong() else return null
        // For 1920x1080, HEVC gives max(2097152, 777600) = 2097152. AVC rounds up to 120x68
        // macroblocks, so 2088960 pixels × 3/4 = 1566720.
        val v = when (mime) {
            "video/hevc" -> maxOf(2 * 1024 * 1024L, px * 3 / 8)
            "video/mp4v-es" -> px * 3 / 4
            "video/avc" -> ((width + 15) / 16).toLong() * ((height + 15) / 16) * 16 * 16 * 3 / 4
            "video/x-vnd.on2.vp8" -> px * 3 / 4
            "video/x-vnd.on2.vp9" -> px * 3 / 8
            else -> return null
        }
        return v.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()  // 截到 Int 上限
    }

    /** 分辨率阶梯的高度，从高到低。 */
    private val LADDER_HEIGHTS = intArrayOf(4320, 2160, 1440, 1080, 720, 576, 480, 360)

    /**
     * 阶梯中首个对应 16:9 横屏尺寸（宽取偶数）可播的高度，都不可播时为 0。
     */
    fun maxLandscapeHeight(sizeOk: (w: Int, h: Int) -> Boolean): Int =
        LADDER_HEIGHTS.firstOrNull { sizeOk((it * 16 + 8) / 9 / 2 * 2, it) } ?: 0

    /**
     * 按尺寸和 profile 选择解码器：
     * 1. 没有解码器支持该尺寸 → Unsupported；
     * 2. 首个解码器可用 → Default；
     * 3. 否则优先首个可用的硬解，再退到首个可用的解码器 → Named；
     * 4. profile=0x2 且忽略 profile 后能选出 → ProfileSuspect；
     * 5. 其余 → Unsupported。
     */
    fun pick(decoders: List<Decoder>, width: Int, height: Int, profile: Int?): Pick {
        // An empty list returns Default without any size or profile check.
        if (decoders.isEmpty()) return Pick.Default
        // Each decoder's hardware and size flags are passed to MaoEngine.decoderSupportsSize. A
        // false result ends the choice before any profile is examined.
        if (!MaoEngine.decoderSupportsSize(decoders.map { it.hardware to it.sizeSupported }, width, height))
            return Pick.Unsupported("size ${width}x$height 没有解码器支持")
        // 1920x1080 is 2073600 pixels and is within the software limit of 2088960, while 2560x1440
        // is 3686400 pixels and needs hardware.
        val px = width.toLong() * height
        // 软解只接受不超过 2048x1020 像素的画面
        fun usable(d: Decoder) =
            d.sizeSupported && (d.hardware || px <= 2048 * 1020L) && profileSupported(d.profileLevels, profile)
        val first = decoders.first()
        // The first decoder counts as the default, so when it is usable the result is Default
        // rather than its name.
        if (usable(first)) return Pick.Default
        // Hardware decoders are tried in list order first, then any usable decoder in list order.
        val chosen = decoders.firstOrNull { it.hardware && usable(it) }
            ?: decoders.firstOrNull { usable(it) }  // 没有可用的硬解时退到软解
        // The reason text covers only the default decoder's size and profile gaps. A default
        // rejected only by the software pixel limit yields just its name.
        val why = buildString {
            append("default=${first.name}")
            if (!first.sizeSupported) append(" 不支持 ${width}x$height")
            if (!profileSupported(first.profileLevels, profile))
                append(" 不支持 profile=0x${Integer.toHexString(profile ?: 0)}")
        }
        if (chosen != null) return Pick.Named(chosen.name, why)
        // profile=0x2 时忽略 profile 再选一次，选得出来就带告警放行
        if (profile == 2)
            // The retry passes a null profile, so profileSupported always passes and recursion
            // stops after one level. An Unsupported retry falls through to the message below.
            when (val b = pick(decoders, width, height, null)) {
                is Pick.Default, is Pick.Named -> return Pick.ProfileSuspect(b, "profile=0x2 没有解码器报（$why）")
                else -> {}
            }
        // A null profile prints as 0x0 here.
        return Pick.Unsupported("profile=0x${Integer.toHexString(profile ?: 0)} 没有解码器支持（$why）")
    }

    /**
     * 单个解码器查询到的能力：名称、是否硬解、是否支持当前尺寸、(profile, level) 列表和尺寸可播判断。
     */
    data class Decoder(
        val name: String,
        val hardware: Boolean,
        val sizeSupported: Boolean,
        val profileLevels: List<Pair<Int, Int>>,
        val sizeOk: ((Int, Int) -> Boolean)?
    )
    /**
     * pick returns exactly one of these, and ProfileSuspect only ever wraps the Default or Named
     * result of the profile-free retry.
     */
    sealed class Pick {
        /** 使用默认（首个）解码器 */
        object Default : Pick()
        /** 使用名为 name 的解码器 */
        data class Named(val name: String, val why: String) : Pick()
        /** 忽略 profile 后才选出的结果 base，附带告警 */
        data class ProfileSuspect(val base: Pick, val why: String) : Pick()
        /** 没有可用的解码器 */
        data class Unsupported(val why: String) : Pick()
    }

    /**
     * profile 为 null 或解码器没有报告 profile 时视为支持；否则要求报告中有能覆盖它的 profile。
     */
    fun profileSupported(profileLevels: List<Pair<Int, Int>>, profile: Int?): Boolean {
        // An empty report means no restriction, so a decoder that publishes no profile list passes
        // every profile check.
        if (profile == null || profileLevels.isEmpty()) return true
        // For example, a High10 (16) stream passes on a decoder that reports only High444 (64),
        // because 64 is in the set for 16.
        val ms = coveringProfiles(profile)
        return profileLevels.any { (p, _) -> p in ms }
    }

    /**
     * 能覆盖给定 profile 的 MediaCodec profile 集合。
     */
    private fun coveringProfiles(profile: Int): Set<Int> = when (profile) {
        // Only these three profiles widen; every other value must be reported exactly.
        2 -> setOf(2, 4096, 8192)            // HEVC Main10 及 Main10 HDR10/HDR10+
        16 -> setOf(16, 32, 64)              // AVC High10 可由 High422/High444 覆盖
        32 -> setOf(32, 64)                  // AVC High422 可由 High444 覆盖
        else -> setOf(profile)
    }

    /**
     * 从 SPS 解析出的档次信息。
     */
    data class SpsProfile(
        val codec: Codec,
        val profileIdc: Int,
        val levelIdc: Int,     // AVC 为 level×10（4.1=41），HEVC 为 level×30（4.0=120）
        val bitDepth: Int,     // 亮度位深
        val tierHigh: Boolean, // HEVC High tier
        val constraints: Int   // AVC constraint_set 标志位
    )

    enum class Codec { AVC, HEVC }

    /**
     * 解析 SPS；codec 为 null 时返回 null。
     */
    fun spsProfile(codec: Codec?, bytes: ByteArray?): SpsProfile? = when (codec) {
        // A null codec returns without touching bytes. Otherwise the bytes, which may be null, go
        // to that codec's parser.
        null -> null
        Codec.AVC -> AvcSpsReorder.profile(bytes)
        Codec.HEVC -> HevcSpsReorder.profile(bytes)
    }

    /**
     * SPS 的 level 转为 MediaCodecInfo.CodecProfileLevel 的 level 值，未知时返回 null。
     */
    fun mediaCodecLevel(p: SpsProfile): Int? = when (p.codec) {
        // level_idc must match exactly, and any value not in this table, such as 60, returns null.
        Codec.AVC -> when (p.levelIdc) {
            // In H.264, level_idc 9 is the dedicated code for Level 1b.
            9 -> MediaCodecInfo.CodecProfileLevel.AVCLevel1b
            // level_idc 11 means Level 1b only with bit 0x10 of constraints set and profile_idc
            // 66, 77 or 88; otherwise Level 1.1.
            10 -> MediaCodecInfo.CodecProfileLevel.AVCLevel1
            // Infix and binds tighter than !=, so this reads (constraints and 0x10) != 0. A
            // profile 100 stream with level_idc 11 therefore maps to Level 1.1.
            11 -> if (p.constraints and 0x10 != 0 && p.profileIdc in setOf(66, 77, 88))
                MediaCodecInfo.CodecProfileLevel.AVCLevel1b
            else MediaCodecInfo.CodecProfileLevel.AVCLevel11
            12 -> MediaCodecInfo.CodecProfileLevel.AVCLevel12
            13 -> MediaCodecInfo.CodecProfileLevel.AVCLevel13
            20 -> MediaCodecInfo.CodecProfileLevel.AVCLevel2
            21 -> MediaCodecInfo.CodecProfileLevel.AVCLevel21
            22 -> MediaCodecInfo.CodecProfileLevel.AVCLevel22
            30 -> MediaCodecInfo.CodecProfileLevel.AVCLevel3
            31 -> MediaCodecInfo.CodecProfileLevel.AVCLevel31
            32 -> MediaCodecInfo.CodecProfileLevel.AVCLevel32
            40 -> MediaCodecInfo.CodecProfileLevel.AVCLevel4
            41 -> MediaCodecInfo.CodecProfileLevel.AVCLevel41
            42 -> MediaCodecInfo.CodecProfileLevel.AVCLevel42
            50 -> MediaCodecInfo.CodecProfileLevel.AVCLevel5
            51 -> MediaCodecInfo.CodecProfileLevel.AVCLevel51
            52 -> MediaCodecInfo.CodecProfileLevel.AVCLevel52
            else -> null
        }
        Codec.HEVC -> {
            // HEVC levelIdc is the level times 30, so 93 is level 3.1 and 156 is level 5.2.
            // Unknown values give null.
            val base = when (p.levelIdc) {
                30 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1
                60 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel2
                63 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel21
                90 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3
                93 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31
                120 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4
                123 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41
                150 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5
                153 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51
                156 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel52
                180 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel6
                183 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel61
                186 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62
                else -> null
            }
            // A null base stays null whatever the tier. For example, levelIdc 123 with tierHigh
            // becomes HEVCMainTierLevel41 shifted left once, which is its High tier counterpart.
            if (base != null && p.tierHigh) base shl 1 else base  // High tier 为对应 Main tier 值左移一位
        }
    }
}
