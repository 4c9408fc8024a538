/*
 * Decides whether a page name is a supported native page, a blocked one, or merely unrecognized,
 * and checks that page's arguments. A name resolves through a lookup built from the page list,
 * while isUnknownPage also consults the block map and the name format. For a resolved spec,
 * validate accepts a JSON object only if it has no undeclared keys, has every required key, and
 * gives each value the exact JSON kind its type needs. It then returns the accepted values as
 * strings in declaration order.
 */
package com.yy.myuko.feature.scriptpopup.h5

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * 页面白名单。
 *
 * 名字在 [pages] 里 → 已知页面；命中「黑名单」[forbidden] 的硬拒；
 * 两者都不是且格式合法 → 未识别。
 *
 * `params` 按声明校验并净化：含未声明的 key 则整体拒绝，值过
 * [AppPageParamType] 校验。
 *
 * 仅支持 App 内原生页面——不含 web / browser。
 */
object AppPageTable {

    /** 影片 id 参数。 */
    private val VIDEO_ID = AppPageParam("videoId", AppPageParamType.Id)

    /** 已支持的 App 内页面清单。 */
    private val pages: List<AppPageSpec> = listOf(
        AppPageSpec("video", "视频详情", listOf(VIDEO_ID)),
        AppPageSpec(
            "play",
            "播放某一集",
            listOf(VIDEO_ID, AppPageParam("episode", AppPageParamType.IntIn(1, 100_000))),
        ),
        AppPageSpec("template", "模版页", listOf(AppPageParam("id", AppPageParamType.Id))),
        AppPageSpec("vip", "会员中心"),
        AppPageSpec("welfare", "签到福利"),
        AppPageSpec("calendar", "追剧日历"),
        AppPageSpec("mine", "我的"),
        AppPageSpec("settings", "设置（落到「我的」）"),
        AppPageSpec("home", "首页"),
        AppPageSpec("new_film", "新片时间表"),
        AppPageSpec("task", "任务中心"),
        AppPageSpec("films", "全部影片", listOf(AppPageParam("categoryId", AppPageParamType.Id, required = false))),
        AppPageSpec("search", "搜索"),
        AppPageSpec("messages", "消息中心"),
        AppPageSpec("interactions", "互动消息"),
        AppPageSpec("likes", "收到的赞"),
        AppPageSpec("notifications", "系统通知"),
        AppPageSpec("platform_notices", "平台公告"),
        AppPageSpec("subscriptions", "订阅提醒"),
        AppPageSpec("feedback", "意见反馈"),
        AppPageSpec("feedback_list", "我的反馈"),
        AppPageSpec("gold_coins", "金币明细"),
        AppPageSpec("theme", "主题设置"),
        AppPageSpec("about", "关于我们"),
        AppPageSpec("skin_store", "权益商城"),
        AppPageSpec("favorites", "我的收藏"),
        AppPageSpec("history", "观看历史"),
        AppPageSpec("welfare_hub", "福利中心"),
        AppPageSpec("invite", "邀请好友"),
        AppPageSpec("card_redeem", "卡密兑换"),
        AppPageSpec("my_comments", "我的评论"),
        AppPageSpec("profile_edit", "编辑资料"),
        AppPageSpec("cache_list", "我的缓存"),
        AppPageSpec("device_manage", "设备管理"),
    )

    /** 黑名单：命中 → 硬拒。值是中文说明。 */
    private val forbidden: Map<String, String> = linkedMapOf(
        "pay" to "支付",
        "cashier" to "收银台",
        "login" to "登录",
        "register" to "注册",
        "forget_password" to "找回密码",
        "reset_password" to "改密码",
        "account_security" to "账号与安全（含注销）",
        "account_delete" to "注销账号",
        "bind_email" to "绑定邮箱",
        "permission" to "系统权限申请",
        "scan" to "扫一扫（相机权限）",
        "web" to "App 内网页（外链不支持）",
        "browser" to "外部浏览器（外链不支持）",
        "toast" to "轻提示（不是页面）",
        "track" to "打点（不是页面）",
        "call" to "调接口（不是页面）",
    )

    /** page name 合法格式：小写字母开头，仅小写字母/数字/下划线，最长 40 个字符。 */
    private val NAME_PATTERN = Regex("^[a-z][a-z0-9_]{0,39}$")

    /** A numeric id, as JSON string digits. */
    private val NUMERIC_ID = Regex("^[0-9]+$")

    /**
     * Keyed by page name for spec() and isUnknownPage; if two specs shared a name, associateBy
     * would keep the last.
     */
    private val byName: Map<String, AppPageSpec> = pages.associateBy { it.name }

    /** 带缩进的 JSON 格式。 */
    private val ExportJson = Json { prettyPrint = true; prettyPrintIndent = "  " }

    /** 是否是结构合法但不在任一表里 → 视为「未识别页面」。 */
    fun isUnknownPage(name: String): Boolean =
        NAME_PATTERN.matches(name) && name !in byName && name !in forbidden

    /** 取出白名单 spec；未命中返回 null。 */
    fun spec(name: String): AppPageSpec? = byName[name]

    /**
     * 按声明校验并净化 params。
     *
     * - key 必须全部属于已声明 key（含未声明 key → 拒绝）。
     * - required key 必须全到；每个值按 [AppPageParamType] 校验。
     * - 通过 → 返回纯声明 key 的 map（值已规范为 String）；否则 null。
     */
    fun validate(spec: AppPageSpec, args: JsonObject): Map<String, String>? {
        val declared = spec.params.associateBy { it.name }
        // Any key outside the declaration rejects the whole object, e.g. {"videoId":"5","x":"1"}
        // for "video". An empty object passes this check and is left to the required-key test
        // below.
        if (declared.keys.containsAll(args.keys).not()) return null
        // Insertion-ordered, so the result follows the spec's declaration order, not the order of
        // keys in the incoming JSON.
        val out = LinkedHashMap<String, String>()
        for (p in spec.params) {
            // Both an absent key and a nested object or array yield null here. JSON null is itself
            // a primitive, so it falls through to the type checks, which reject it.
            val el = args[p.name] as? JsonPrimitive
            if (el == null) {
                // A missing required key rejects the object, and so does an optional key whose
                // value is not a primitive. Only an optional key that is truly absent is skipped.
                if (p.required || p.name in args) return null else continue
            }
            // 仅接受同型原始值，杜绝「字符串里塞整数」错位（如 episode="70" 这种 JSON 字符串）。
            val s = when (val t = p.type) {
                // Id needs a JSON string of one or more digits, so "123" passes but 123 or ""
                // fails. IntIn needs an unquoted number within min..max, so episode 70 gives "70",
                // while 0, "70" or 70.5 fails.
                AppPageParamType.Id ->
                    if (el.isString && el.contentOrNull?.matches(NUMERIC_ID) == true) el.contentOrNull else null
                is AppPageParamType.IntIn ->
                    if (el.isString) null else el.intOrNull?.takeIf { it in t.min..t.max }?.toString()
            } ?: return null
            // Optional keys that were absent never get an entry.
            out[p.name] = s
        }
        // Reached only when every declared param passed.
        return out
    }
}
