/*
 * Turns raw messages from the server, the network layer and the client into the short Chinese text
 * shown in toasts, and sends anything that still reads as technical or system text to a
 * caller-supplied fallback. `map` is the main path: it trims the input, returns skip-configuration
 * feedback untouched, then tries the exact-match table, the pass-through lists and the prefix and
 * contains rules, and only then the fallback checks. Every fallback goes through `fallbackHit`,
 * which keeps a per-site counter under a lock and logs a masked sample. `mapServerReason` and
 * `mapSuccess` are looser filters for reward reasons and success text, and `mapOutcome` chooses
 * between `mapSuccess` and `map`.
 */
package com.yy.myuko.shared.presentation.toast

import co.touchlab.kermit.Severity

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.isTechnicalHttpText
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.coin.error.CoinError
import com.yy.myuko.shared.domain.device.error.DeviceError
import com.yy.myuko.shared.domain.profile.error.ProfileError
import com.yy.myuko.shared.domain.subscription.error.SubscriptionError
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.presentation.screen.episode.CastBlockedCopy
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.PlaybackStateMachine
import com.yy.myuko.shared.presentation.screen.reset.ResetPasswordError

/**
 * ToastMessage — 把原始提示文案统一映射为面向用户的 toast 文案。
 *
 * 处理顺序(命中即返):
 *  1. 空 → 调用方 fallback;
 *  2. 片头片尾配置反馈([isSkipConfigurationFeedback])→ 原样返回;
 *  3. [replacements] 精确命中 → 用户口吻;
 *  4. 直通文案 / 前缀与包含规则 → 用户口吻;
 *  5. 仍像技术/系统原文 → fallback。
 */
object ToastMessage {

    /**
     * Used only by `fallbackHit`, and only when its configured minimum severity allows Info.
     */
    private val log = logger("ToastMessage")
    /**
     * Guards every read and write of `fallbackCounts`, so `map` can be called from several
     * threads.
     */
    private val fallbackLock = Any()
    /**
     * Keyed by "site|rule", for example "login|technical". Entries are only ever added or
     * incremented, never removed, so there is one entry for each distinct site and rule pair that
     * has hit a fallback.
     */
    private val fallbackCounts = mutableMapOf<String, Int>()

    /** 客户端自带的用户态文案,原样通过。 */
    private val clientCopyPassThrough = setOf(
        "加载失败，请点击刷新重试",
        "网络不可用，请检查网络",
        "网络不太稳定，请稍后再试",
        "操作失败，请稍后再试",
        WelfareError.InvalidPromoCode.message,
        "补签失败，请稍后再试",
        "该任务暂不可用，请稍后重试",
        "举报失败，请重试",
        "删除失败，请重试",
        "删除失败，请稍后刷新再试",
        "重新连接失败，请确认电视和手机仍在同一网络",
        "更新历史记录失败",
    )

    /** raw→用户文案逐条映射表。 */
    private val replacements = mapOf(
        "用户不存在" to "账号或密码不对，请重新输入",
        "账号或密码错误" to "账号或密码不对，请重新输入",
        "暂不支持此邮箱后缀" to "暂不支持这个邮箱",
        "密码长度不能小于{min}位" to "密码至少 {min} 位",
        "密码长度不能超过{max}位" to "密码最多 {max} 位",
        "密码不能包含空格" to "密码不能有空格",
        "密码必须包含字母" to "密码要包含字母",
        "密码必须包含数字" to "密码要包含数字",
        "密码必须包含特殊字符" to "密码要包含符号，如 !@#",
        "邮箱已存在" to "该邮箱已注册，请直接登录或找回密码",
        "邮箱验证码错误" to "验证码不对，请核对后再输入",
        "验证码错误" to "验证码不对，请核对后再输入",
        "密码重置成功，请使用新密码登录" to "密码已重置，请重新登录",
        "密码修改成功，请重新登录" to "密码已修改，请重新登录",
        "新密码不能与旧密码相同" to "新密码不能和原密码相同",
        "邮箱绑定成功" to "邮箱已绑定",
        "没有更多了" to "已经到底啦",
        "收藏状态已变化，请刷新后重试" to "请下拉刷新后重试",
        "收藏请求失败：网络请求失败" to "收藏失败，请稍后重试",
        "请求失败：网络请求失败" to "请求失败，请检查网络",
        "收藏成功" to "已收藏，可在「我的 - 收藏」查看",
        "取消收藏成功" to "已取消收藏",
        "原订阅线路已失效或集数落后，已为你切换线路" to "原播放源不可用，已换新的",
        "membership catalog unavailable" to "会员套餐加载失败",
        "金币不足" to "金币不够",
        "金币余额不足" to "金币不够",
        "套餐不存在或已下架" to "这个套餐已下架",
        "该套餐不支持金币购买" to "这个套餐不能用金币兑换",
        "卡密查询成功，请确认兑换" to "卡密有效，请确认兑换",
        "该卡密已被核销，无法重复使用" to "这张卡密已经用过了",
        "该卡密已过期，请索取最新卡密" to "卡密已过期，请联系客服",
        "该卡密已被冻结或无法使用" to "卡密不可用，请联系客服",
        "卡密状态异常，请稍后再试" to "卡密不可用，请联系客服",
        "手慢啦，卡密不存在或不属于该站点" to "卡密不存在，请检查",
        "无效的头像 ID" to "头像设置失败，请重选",
        "头像格式不正确，请传入有效的 URL 或头像 ID" to "头像设置失败，请重选",
        "保存成功" to "已保存",
        "不能操作当前设备" to "不能移除正在用的设备",
        "主设备不可移除，请先转移主设备" to "请先把其他设备设为主设备",
        "当前设备已是主设备" to "当前设备已是主设备",
        "设备名称已更新" to "已保存",
        "请输入6位验证码" to "请输入 6 位验证码",
        "加载失败，请重试" to "皮肤加载失败，请重试",
        "切换皮肤中..." to "正在应用皮肤…",
        "皮肤应用成功" to "已切换皮肤",
        "应用失败，请重试" to "皮肤应用失败，请重试",
        "已关闭跟随系统设置" to "已关闭「跟随系统」",
        "缓存清除成功" to "缓存已清理",
        "已更新至最新版本" to "已经是最新版本",
        "删除失败" to "删除失败，请重试",
        "加载评论失败" to "评论加载失败，请重试",
        "加载回复失败" to "回复加载失败，请重试",
        "举报失败，请稍后重试" to "举报失败，请重试",
        "复制成功" to "已复制",
        "发送成功" to "弹幕已发送",
        "删除成功" to "已删除",
        "点赞成功" to "已点赞",
        "最多输入 200 字" to "影评最多 200 字",
        "请先选择星级" to "请先打个分",
        "回复目标缺失" to "操作失败，请刷新重试",
        "回复成功" to "已回复",
        "该评论已不存在" to "这条评论已删除",
        "该评论已不存在，无法回复" to "这条评论已删除",
        "奖励发放中，请稍候" to "奖励发放中，请稍候",
        "奖励发放中，请稍候" to "奖励发放中，请稍候",
        "奖励发放中,请稍后查看" to "奖励发放中，请稍候",
        "奖励稍后自动到账" to "奖励确认中，稍后到账",
        "奖励稍后自动到账" to "奖励确认中，稍后到账",
        "今日观看进度获取失败，请稍后重试" to "观看进度加载失败",
        "已领取过该活动奖励" to "这个奖励已经领过了",
        "活动名额已满" to "名额已领完，下次早点来",
        "您已绑定过邀请码" to "你已经填过邀请码了",
        "邀请码无效" to "邀请码不对，请检查",
        "今日设备额度已用尽" to "这台设备今天次数用完了",
        "晒单分享失败" to "分享失败，请重试",
        "感谢您的反馈，我们将尽快处理" to "已收到反馈，我们会尽快处理",
        "下载特权已到账" to "缓存机会已到账",
        "奖励发放中，请稍候" to "奖励发放中，请稍候",
        "当前未开放" to "这个功能暂未开放",
        "今日次数已用完" to "今天次数用完了，明天再来",
        "暂无广告" to "暂时没有可观看的视频，请稍后再试",
        "加载失败" to "暂时没有可观看的视频，请稍后再试",
        "播放异常" to "广告播放出错，请重试",
        "提前关闭" to "这次没领到奖励，再看一次试试",
        "网络异常" to "网络不可用，请检查网络",
        "其他广告进行中" to "有广告正在播放，请稍后",
        "广告未就绪" to "广告还没准备好，请稍后",
        "广告超时" to "广告加载超时，请重试",
        "奖励发放被拒" to "本次奖励未发放，请稍后再试",
        "奖励稍后自动到账" to "奖励确认中，稍后到账",
        "视频ID: {videoId} 不存在" to "这部影片已下架",
        "暂无可用播放源" to "这部影片暂时看不了",
        "没有可切换的其他播放源" to "当前只有这一条线路",
        "当前线路视频编码不兼容，已自动切换线路" to "已为你切换到其它线路",
        "本地缓存失效,已切换在线播放" to "缓存已失效，已为你改为在线播放",
        "播放链接已失效，点重试重新加载" to "播放地址已失效，请重试",
        "保存播放历史失败" to "播放记录没保存上",
        "当前视频地址不可用，请先播放在线视频后再投屏" to "请先开始在线播放再投屏",
        "倍速已切换至" to "倍速已切换",
        "跳过设置加载失败，已使用默认设置" to "跳过设置已用默认值",
        "跳过设置无效，请重新设置" to "片头片尾时间有误，请重设",
        "保存配置失败" to "保存失败，请重试",
        "异常跳过设置清除失败，请稍后重试" to "跳过设置重置失败",
        "跳过设置异常，已为您恢复默认设置" to "片头片尾设置已重置",
        "当前集跳过设置异常，已停止本集自动跳过" to "本集跳过设置有误，已停用",
        "已为您跳过片头" to "已跳过片头",
        "即将为您跳过片尾" to "即将跳过片尾",
        "保存弹幕配置失败：本地存储异常" to "弹幕设置没保存上",
        "弹幕内容不能超过100字" to "弹幕最多 100 字",
        "请先登录后再发送弹幕" to "请先登录再发弹幕",
        "加载弹幕失败：网络请求失败" to "弹幕没发出去，请重试",
        "提交失败，请稍后重试" to "举报失败，请重试",
        "屏蔽词最多输入 20 个字符" to "屏蔽词最多 20 个字",
        "该屏蔽词已添加" to "已经加过这个词了",
        "最多可添加 100 个屏蔽词" to "屏蔽词已满 100 个",
        "批量下载暂未开放" to "批量缓存暂未开放",
        "批量下载任务不存在，请重新选择" to "选择已失效，请重新选择",
        "批量下载任务已过期，请重新选择" to "选择已失效，请重新选择",
        "下载授权已失效，请重新选择" to "选择已失效，请重新选择",
        "同时下载数量已达上限，请稍后重试" to "同时缓存太多，完成几个再试",
        "下载请求失败：网络请求失败" to "缓存失败，请检查网络",
        "启动下载失败" to "缓存启动失败，请重试",
        "续传失败，请稍后重试" to "继续缓存失败，请重试",
        "所选剧集已缓存或不可下载" to "选中的都不能缓存",
        "开始缓存" to "已加入缓存队列",
        "下载失败:无效视频源" to "缓存失败，播放源用不了",
        "下载失败:请稍后重试" to "缓存失败，请稍后重试",
        "加载缓存详情失败" to "缓存详情加载失败",
        "该剧集正在等待下载" to "这一集正在排队",
        "该剧集已暂停，请前往缓存列表恢复" to "已暂停，去缓存列表继续",
        "该剧集正在下载" to "这一集正在缓存",
        "下载失败，请前往缓存列表重试" to "没下成功，到缓存列表里重试",
        "部分剧集已不可下载，请重新确认" to "有几集不能缓存，请重选",
        "该剧集暂不可下载" to "这一集不能缓存",
        "该剧集已在本次下载任务中" to "这一集已经选上了",
        "该剧集已缓存或正在缓存" to "这一集已经在缓存了",
        "当前播放源暂无该集" to "这个播放源没有这一集",
        "存储空间不足" to "手机空间不够",
    )

    /** 密码长度提示,提取其中的位数。 */
    private val minPasswordLengthPattern = Regex("^密码长度不能小于\\s*(\\d+)\\s*位$")
    /**
     * `map` runs both patterns with `matchEntire`, so group 1 is the digit run. For example
     * "密码长度不能超过 20 位" gives "20" and becomes "密码最多 20 位". The `\s*` lets spaces around the number
     * still match.
     */
    private val maxPasswordLengthPattern = Regex("^密码长度不能超过\\s*(\\d+)\\s*位$")

    /**
     * 片头片尾配置反馈集合。
     * 每一行都命中(或命中 [skipLocatePattern])→ 整体原样返回。
     */
    private val skipConfigurationMessages = setOf(
        "片头最长5分钟，已截短",
        "片尾最长5分钟，已截短",
        "片头片尾重叠，已自动调整",
        "片头片尾不能重叠",
        "起点要早于终点",
        "片头至少3秒，未保存",
        "片尾至少3秒，未保存",
        "正片太短，已自动调整",
        "正片太短，未保存",
    )

    /**
     * 起点/终点设置反馈行:「已设片头起点 01:23」/「已设片尾终点 01:23:45」/
     * 「已设片头起点，已自动调整」等。
     */
    private val skipLocatePattern = Regex("^已设片[头尾][起终]点( \\d{2}(:\\d{2}){1,2}|，已自动调整)$")

    /** map() 兜底命中的分支,key 用于日志计数。 */
    internal enum class FallbackRule(val key: String) {
        // Each rule's key is part of both the counter key and the log line. Technical covers
        // explicit technical markers and text that is mostly Latin letters, Blacklist covers
        // system vocabulary in Chinese, and TooLong covers text with more than 18 ideographs.
        Empty("empty"),
        Technical("technical"),
        Blacklist("blacklist"),
        TooLong("too_long"),
    }

    /**
     * 按 site + 规则递增计数,记录脱敏后的日志,返回 [fallback]。
     * 计数在 [fallbackLock] 上同步。
     */
    private fun fallbackHit(rule: FallbackRule, message: String, site: String, fallback: String): String {
        // The increment and the read happen in one synchronized block, so `count` is the value
        // this call produced even when other threads hit the same key at the same time.
        val count = synchronized(fallbackLock) {
            val key = "$site|${rule.key}"
            val next = (fallbackCounts[key] ?: 0) + 1
            fallbackCounts[key] = next
            next
        }
        // The sample is built outside the lock because it does not touch shared state.
        val sample = fallbackSample(message)
        // The message string is formatted only after this severity check passes, so filtered-out
        // Info logs cost nothing beyond the counter update.
        if (log.config.minSeverity <= Severity.Info) {
            log.processLog(
                Severity.Info,
                log.tag,
                null,
                "toast_fallback site=$site rule=${rule.key} count=$count len=${message.length} sample=$sample",
            )
        }
        // The caller's fallback is returned unchanged. `map` still runs it through
        // `normalizePunctuation` afterwards.
        return fallback
    }

    /** 每一行都属于 `skipConfigurationMessages` 或匹配 [skipLocatePattern]。 */
    private fun isSkipConfigurationFeedback(message: String): Boolean {
        // Messages with several lines are accepted only if every line qualifies. For example
        // "片头最长5分钟，已截短\n已设片尾终点 01:23:45" returns true, but one unrelated line sends the whole text
        // through normal mapping.
        val lines = message.lines()
        if (lines.isEmpty()) return true
        return lines.all { line ->
            line in skipConfigurationMessages || skipLocatePattern.matches(line)
        }
    }

    /** 半角省略号/逗号/冒号 → 全角「…/，/：」。 */
    private fun normalizePunctuation(message: String): String =
        message.replace("...", "…").replace(',', '，').replace(':', '：')

    /** 兜底日志的脱敏取样:前 30 字,ASCII 字母与数字折为 `#`,换行折为空格。 */
    internal fun fallbackSample(message: String): String =
        message.take(30).map { ch ->
            when {
                // Only ASCII letters are masked, but `isDigit` also matches non-ASCII decimal
                // digits. For example "Timeout 500\n请重试" becomes "####### ### 请重试".
                ch in 'A'..'Z' || ch in 'a'..'z' || ch.isDigit() -> '#'
                ch == '\n' || ch == '\r' -> ' '
                else -> ch
            }
        }.joinToString("")

    /**
     * 把原始文案映射为用户口吻。
     *
     * @param fallback 命中兜底分支时返回的文案。
     * @param site 调用站点标签,写入兜底计数与日志。
     */
    fun map(
        s: String?,
        fallback: String = "操作失败，请稍后再试",
        site: String = "unspecified",
    ): String {
        // A null input and an input of only whitespace both end up as "" here.
        val raw = s?.trim().orEmpty()
        // An empty input still counts as a fallback hit, under the "empty" rule, with an empty
        // sample.
        if (raw.isEmpty()) return fallbackHit(FallbackRule.Empty, raw, site, fallback)

        // Both password captures are computed before the skip check, but they are only used in the
        // later branches of `when`.
        val minPasswordDigits =
            minPasswordLengthPattern.matchEntire(raw)?.groupValues?.getOrNull(1)
        val maxPasswordDigits =
            maxPasswordLengthPattern.matchEntire(raw)?.groupValues?.getOrNull(1)

        // 片头片尾配置反馈不做任何改动
        if (isSkipConfigurationFeedback(raw)) return raw

        // The match is exact equality on the trimmed text. An exact key always wins over the
        // prefix and contains rules below, because this branch is tested first.
        val replacement = replacements.entries.firstOrNull { it.key == raw }?.value

        // Branch order matters. Pass-through texts such as "存储空间不足，请清理后继续" contain blacklisted
        // words like "失败" or "不足" variants, but they return as-is because they are tested before
        // the technical and blacklist fallbacks. Every result from this `when` is passed through
        // `normalizePunctuation`.
        return when {
            replacement != null -> replacement

            raw == "部分已缓存剧集存在片段缺失，播放时将自动跳过" ||
                raw == "广告停留时间过长，本次奖励已失效，请重新观看" ||
                raw == "暂时没有可观看的视频，请稍后再试" ||
                raw == "奖励任务暂不可用" ||
                raw == "本次奖励未发放，请稍后再试" ||
                raw == "翻倍奖励发放失败，请稍后再试" -> raw

            raw == "奖励确认中，稍后到账" ||
                raw == "本次结果暂未确认，请稍后刷新查看" ||
                raw == "网络不可用，请检查网络后重试" -> raw

            // Catches any wording that mentions automatic crediting and does not match exactly
            // above.
            raw.contains("自动到账") -> "奖励确认中，稍后到账"

            // 已是用户口吻的文案直通
            raw == "这条线路暂时下不了，换个线路试试" ||
                raw == "存储空间不足，请清理后继续" ||
                raw == "这个播放源暂时下不了，换个线路试试" ||
                raw == "下载没成功，请检查网络后重试" ||
                raw == "同时下载数已满，稍后再试" ||
                raw == "有几集没下成功，到缓存列表里重试" ||
                raw == "这一集没下成功，到缓存列表里重试" ||
                raw == "这个视频暂时下不了，请稍后再试" ||
                raw == "网络不可用，暂时无法开始缓存" ||
                raw == "已暂停全部缓存" ||
                raw == WelfareError.ExchangeTimeout.message ||
                raw == ResetPasswordError.NetworkError.message ||
                raw == WelfareError.ResultUncertain.message ||
                raw == "网络异常，请稍后查看兑换结果" ||
                raw in CastBlockedCopy.ALL ||
                raw in clientCopyPassThrough ||
                raw in PlaybackStateMachine.qualitySwitchResolveFailureToasts -> raw

            // For example "密码长度不能小于 8 位" gives the capture "8" and becomes "密码至少 8 位".
            minPasswordDigits != null ->
                "密码至少 $minPasswordDigits 位"

            maxPasswordDigits != null ->
                "密码最多 $maxPasswordDigits 位"

            // For example "倍速已切换至1.5x" has its prefix and its trailing "x" stripped and becomes
            // "已切换至 1.5 倍速". The exact text "倍速已切换至" with nothing after it was already handled by
            // `replacements`.
            raw.startsWith("倍速已切换至") ->
                "已切换至 ${raw.removePrefix("倍速已切换至").removeSuffix("x").trim()} 倍速"

            raw.startsWith("清晰度已切换至") ->
                "清晰度已切换至${raw.removePrefix("清晰度已切换至").trim()}"

            // For example "视频ID: 123 不存在" becomes "这部影片已下架".
            raw.startsWith("视频ID") || raw.contains("视频ID:") ->
                "这部影片已下架"

            raw.startsWith("加载视频详情失败") ->
                "影片信息加载失败"

            // Both conditions must hold, so a message that starts with "播放器" but does not mention
            // "不可用" falls through to the later rules.
            raw.startsWith("播放器") && raw.contains("不可用") ->
                "这个播放源用不了，换一个"

            raw.startsWith("剧集") && raw.contains("不可用") ->
                "这一集看不了，换个播放源"

            raw.startsWith("不支持的清晰度") ->
                "这个清晰度用不了"

            raw.startsWith("当前播放源、剧集或清晰度已不可用") ->
                "这一集不能缓存，换个播放源"

            raw.startsWith("启动下载失败") || raw.startsWith("下载任务启动失败") ->
                "缓存启动失败，请重试"

            raw.startsWith("下载失败:") ->
                "缓存失败，请稍后重试"

            raw.startsWith("下载请求失败") ->
                "缓存失败，请检查网络"

            raw.startsWith("保存播放历史失败") ->
                "播放记录没保存上"

            raw.startsWith("保存配置失败") ->
                "保存失败，请重试"

            raw.startsWith("存储空间不足") ->
                "手机空间不够"

            // Takes the first run of digits, so "发送太频繁，请10秒后再试" becomes "操作过于频繁，10 秒后再试". Without
            // any digits the generic wording is used.
            raw.startsWith("发送太频繁") -> {
                val seconds = Regex("\\d+").find(raw)?.value.orEmpty()
                if (seconds.isBlank()) {
                    "操作过于频繁，请稍后再试"
                } else {
                    "操作过于频繁，$seconds 秒后再试"
                }
            }

            raw.startsWith("任务进度不满足") ->
                "操作失败，请稍后再试"

            // Needs at least two numbers. For example "已开始缓存 3 集，2 集无法添加" becomes "3 集开始缓存，2
            // 集加不了", and with fewer numbers the generic queue text is used.
            raw.startsWith("已开始缓存") -> {
                val numbers = Regex("\\d+").findAll(raw).map { it.value }.toList()
                if (numbers.size >= 2) {
                    "${numbers[0]} 集开始缓存，${numbers[1]} 集加不了"
                } else {
                    "已加入缓存队列"
                }
            }

            raw.startsWith("这一集") && raw.contains("正在等待下载") ->
                "这一集正在排队"

            // Contains-checks like this catch wrapped messages such as "收藏请求失败：网络请求失败" variants
            // that are not exact table keys.
            raw.contains("网络未连接") || raw.contains("网络解析失败") ||
                raw.contains("网络请求失败") || raw == "网络异常" ->
                "网络不可用，请检查网络"

            raw.contains("网络超时") || raw.contains("请求超时") ->
                "网络不太稳定，请稍后再试"

            raw.contains("安全连接建立失败") || raw.contains("安全连接失败") ->
                "安全连接失败，请检查手机日期"

            // After this branch come the technical check (Latin exception words, braces, error
            // codes, and whatever `isTechnicalHttpText` reports) and then the Chinese blacklist,
            // both of which go to `fallbackHit`.
            raw.contains("未授权") || raw.contains("登录状态已失效") ->
                "登录已过期，请重新登录"

            // 技术性原文一律不直送
            raw.contains("Exception", ignoreCase = true) ||
                raw.contains("Throwable", ignoreCase = true) ||
                raw.contains("membership catalog", ignoreCase = true) ||
                raw.contains("catalog unavailable", ignoreCase = true) ||
                raw.contains("videoId", ignoreCase = true) ||
                isTechnicalHttpText(raw) ||
                raw.contains(" error", ignoreCase = true) ||
                raw.contains("错误码") || raw.contains("{") -> fallbackHit(FallbackRule.Technical, raw, site, fallback)

            // 含系统性词汇的原文走兜底
            raw.contains("异常") || raw.contains("失败") || raw.contains("错误") ||
                raw.contains("无效") || raw.contains("不存在") || raw.contains("不可用") ||
                raw.contains("拒绝") || raw.contains("站点") || raw.contains("租户") ||
                raw.contains("凭证") || raw.contains("核销") || raw.contains("额度") ||
                raw.contains("晒单") || raw.contains("视频源") || raw.contains("线路") ->
                fallbackHit(FallbackRule.Blacklist, raw, site, fallback)

            else -> {
                // Only ASCII letters are counted.
                val letters = raw.count { it in 'a'..'z' || it in 'A'..'Z' }
                // The comparison uses integer division. For example "Bad gateway" has length 11
                // and 10 letters, and 10 > 5, so it counts as technical.
                if (letters > raw.length / 2) {
                    fallbackHit(FallbackRule.Technical, raw, site, fallback)
                } else if (raw.count { it in '\u4e00'..'\u9fa5' } > 18) {
                    // Counts ideographs in U+4E00..U+9FA5. More than 18 is treated as too long for
                    // a toast.
                    fallbackHit(FallbackRule.TooLong, raw, site, fallback)
                } else {
                    // Short text that matched no rule and looks like user-facing wording is passed
                    // through.
                    raw
                }
            }
        }.let { normalizePunctuation(it) }
    }

    /**
     * 服务端给出的原因文案:含汉字且不像技术原文时直送(超过 30 字截断加「…」),否则返回 [fallback]。
     */
    fun mapServerReason(s: String?, fallback: String = "本次奖励未发放，请稍后再试"): String {
        // Unlike `map`, this does no table lookup and keeps no fallback counts or logs.
        val raw = s?.trim().orEmpty()
        val ascii = raw.count { it in 'a'..'z' || it in 'A'..'Z' }
        return when {
            // Text must contain at least one ideograph to be shown. Pure Latin text, or text with
            // no ideograph at all, goes to the fallback.
            raw.isEmpty() -> fallback
            raw.any { it in '\u4e00'..'\u9fa5' } -> when {
                ascii > raw.length / 2 || '{' in raw ||
                    raw.contains("Exception", ignoreCase = true) ||
                    raw.contains("Throwable", ignoreCase = true) -> fallback
                // Text of up to 30 UTF-16 units is shown in full after punctuation normalization.
                raw.length <= 30 -> normalizePunctuation(raw)
                else -> {
                    // 29 units plus "…" keeps the result at 30 visible characters. A trailing high
                    // surrogate, such as the first half of an emoji, is dropped so that no broken
                    // character is shown.
                    val head = raw.take(29)
                    // 避免截断在代理对中间
                    normalizePunctuation(if (head.last().isHighSurrogate()) head.dropLast(1) else head) + "…"
                }
            }
            else -> fallback
        }
    }

    /**
     * 成功文案:精确命中 [replacements] 时用映射结果,含汉字且不像技术原文时直送,否则返回 [fallback]。
     */
    fun mapSuccess(s: String?, fallback: String = "奖励已到账"): String {
        val raw = s?.trim().orEmpty()
        // Uses the same exact-match table as `map`, so known success keys such as "保存成功" become
        // "已保存" before any other check.
        replacements[raw]?.let { return normalizePunctuation(it) }
        val ascii = raw.count { it in 'a'..'z' || it in 'A'..'Z' }
        return when {
            // `replacements` has no empty key, so empty input reaches this branch and gets the
            // fallback.
            raw.isEmpty() -> fallback
            raw.any { it in '\u4e00'..'\u9fa5' } -> when {
                // Uses the same technical heuristics as `mapServerReason`, but long text is not
                // truncated here.
                ascii > raw.length / 2 || '{' in raw ||
                    raw.contains("Exception", ignoreCase = true) ||
                    raw.contains("Throwable", ignoreCase = true) -> fallback
                else -> normalizePunctuation(raw)
            }
            else -> fallback
        }
    }

    /**
     * 成败双面入口:[success] 为 true 时走 [mapSuccess],否则(null/false)走 [map]。
     */
    fun mapOutcome(s: String?, success: Boolean?, successFallback: String = "操作成功", site: String = "unspecified"): String =
        if (success == true) mapSuccess(s, successFallback) else map(s, site = site)
}

private const val OFFLINE_TOAST = "网络不可用，请检查网络"

/** The raw text an error carries, for [ToastMessage.map]. */
private fun rawToastText(error: Any?): String? = when (error) {
    null -> null
    is String -> error
    is GenericError -> error.message
    is DomainError -> error.toGenericError().message
    is WelfareError -> error.message
    is DeviceError -> error.message
    is ProfileError -> error.message
    is CoinError -> error.message
    is SubscriptionError -> error.message
    is Throwable -> error.message
    else -> null
}

/**
 * This error as toast text through [ToastMessage.map], logged under [tag]; the offline copy when
 * the device is known to be offline ([online] false).
 */
fun Any?.toToastMessage(tag: String = "unspecified", online: Boolean = true): String =
    if (!online) OFFLINE_TOAST else ToastMessage.map(rawToastText(this), site = tag)

fun toToastMessage(error: Any?, tag: String): String = error.toToastMessage(tag)

/** The toast after a favourite toggle. */
object FavoriteToastCopy {
    fun of(isNowFavorited: Boolean): String = if (isNowFavorited) "已收藏，可在「我的 - 收藏」查看" else "已取消收藏"
}
