/*
 * Sets up the home screen's dynamic layout: a lazily built registry of native components used for
 * rendering, a decoder registry that adds further types so templates can be recognised, and a
 * default node tree. The first read of homePageComponentRegistry installs template diagnostics.
 * The decoder registry reads the page registry, so that read comes first. isHomeTemplateUsable
 * parses a remote template and prunes it against both registries, and prewarmHomeTemplate forces
 * the same lazy values early. The rest formats diagnostics as log lines and removes HomeVipRow
 * nodes, with the Spacer just before each, from node trees and from the JSON stored in their
 * properties.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.dynamiclayout.registerBasicComponents
import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.parser.parseComponentJson
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.feature.dynamiclayout.support.TemplateDiagnostics
import com.yy.myuko.feature.dynamiclayout.support.TemplateProblem
import com.yy.myuko.feature.dynamiclayout.support.pruneTemplate
import com.yy.myuko.shared.presentation.res.icon.dynamic.BangdanBlockIcon
import com.yy.myuko.shared.presentation.res.icon.dynamic.VipIcon
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BuiltinBannerStyles
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.HomeBanner
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.HomeBannerBlur
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.HomeBannerCard
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.HomeBannerImmersive
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.HomeBannerSolid
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.HomeIndicator
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.bannerStyle
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.bannerStyles
import com.yy.myuko.shared.presentation.screen.main.home.component.header.ChannelMoreIcon
import com.yy.myuko.shared.presentation.screen.main.home.component.header.ChannelTabRow
import com.yy.myuko.shared.presentation.screen.main.home.component.header.HomeHeader
import com.yy.myuko.shared.presentation.screen.main.home.component.header.HomeHeaderShortcuts
import com.yy.myuko.shared.presentation.screen.main.home.component.header.HomeSearchIcon
import com.yy.myuko.shared.presentation.screen.main.home.component.header.RankListCell
import com.yy.myuko.shared.presentation.screen.main.home.component.header.SearchRow
import com.yy.myuko.shared.presentation.screen.main.home.component.ranking.LoadMoreButton
import com.yy.myuko.shared.presentation.screen.main.home.component.ranking.LoadMoreButton2
import com.yy.myuko.shared.presentation.screen.main.home.component.ranking.RankList
import com.yy.myuko.shared.presentation.screen.main.home.component.ranking.RankPager
import com.yy.myuko.shared.presentation.screen.main.home.component.ranking.RankTabs
import com.yy.myuko.shared.presentation.screen.main.home.component.ranking.RankTitle
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.HomeContent
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.HomeScaffold
import com.yy.myuko.shared.presentation.screen.main.home.component.vip.HomeVipRow
import com.yy.myuko.shared.presentation.widget.dynamic.BackgroundBox
import com.yy.myuko.shared.presentation.widget.dynamic.skinsBackgroundBox
import com.yy.myuko.shared.presentation.widget.dynamic.blocks.registerAppBlocks
import com.yy.myuko.shared.presentation.widget.film.BottomPlayCount
import com.yy.myuko.shared.presentation.widget.film.BottomScore
import com.yy.myuko.shared.presentation.widget.film.FilmItem
import com.yy.myuko.shared.presentation.widget.film.RankFlagBadge
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 首页模板共用的 [ComponentRegistry]：在 [registerBasicComponents] 与 [registerAppBlocks] 之上
 * 注册首页的原生组件（背景、Header 搜索、频道 Tab、Banner 各样式、排行榜系列、VIP 行……）。
 */
val homePageComponentRegistry: ComponentRegistry by lazy {
    // 首次构建注册表时接上模板诊断日志。
    installTemplateDiagnostics()
    val registry = ComponentRegistry()
    registry.registerBasicComponents()
    registry.registerAppBlocks()
    // The header lambda gets the channel list and the tab-change callback from the scaffold. It
    // composes HomeHeader first and then ChannelTabRow with those two values.
    registry.HomeScaffold(header = { channels, onTabChanged ->
        HomeHeader()
        ChannelTabRow(handler = onTabChanged, channels = channels)
    })
    registry.BackgroundBox()
    registry.SearchRow()
    registry.HomeSearchIcon()
    registry.HomeHeaderShortcuts()
    registry.RankListCell()
    registry.ChannelMoreIcon()
    registry.BangdanBlockIcon()
    // There are five banner styles, each keyed by a BuiltinBannerStyles entry. Each one passes
    // count first and index second to HomeIndicator, which is the reverse of the order its lambda
    // receives them.
    registry.bannerStyle(BuiltinBannerStyles.current) {
        HomeBanner { index, count -> HomeIndicator(count, index) }
    }
    registry.bannerStyle(BuiltinBannerStyles.immersive) {
        HomeBannerImmersive { index, count -> HomeIndicator(count, index) }
    }
    registry.bannerStyle(BuiltinBannerStyles.card) {
        HomeBannerCard { index, count -> HomeIndicator(count, index) }
    }
    registry.bannerStyle(BuiltinBannerStyles.solid) {
        HomeBannerSolid { index, count -> HomeIndicator(count, index) }
    }
    registry.bannerStyle(BuiltinBannerStyles.blur) {
        HomeBannerBlur { index, count -> HomeIndicator(count, index) }
    }
    registry.VipIcon()
    registry.HomeVipRow()
    registry.HomeContent()
    registry.RankTitle()
    registry.LoadMoreButton()
    registry.RankPager(0)
    registry.RankTabs()
    // Every rank list entry is rendered as a FilmItem of fixed size 100×130 dp.
    registry.RankList {
        FilmItem(DpSize(100.dp, 130.dp))
    }
    registry.BottomScore()
    registry.RankFlagBadge()
    registry.BottomPlayCount()
    registry.LoadMoreButton2()
    registry
}

/**
 * 默认首页的结构化节点树：Scaffold[背景, Header[SearchRow, ChannelTabRow], 页面{"99": Content[HomeBanner]}, Content[HomeBanner]]。
 */
val homeScreenComponentNode: ComponentNode by lazy {
    // Running inside with(ComponentBuilder) lets the builder functions below be called without a
    // qualifier.
    with(ComponentBuilder) {
        val background = ComponentTypes.skinsBackgroundBox()
        HomeScaffold(
            backgroundBox = background,
            header = HomeHeader(
                nodes = listOf(
                    SearchRow(
                        icon = HomeSearchIcon(),
                        searchBgColor = Color.Transparent,
                        searchBorderColor = null,
                        hint = "搜索你感兴趣的内容…",
                        tailer = HomeHeaderShortcuts(),
                    ),
                    ChannelTabRow(),
                ),
            ),
            contents = mapOf(
                "99" to HomeContent {
                    // The "99" entry and defaultContent are built the same way: a banner with a
                    // white active dot, a half-transparent white inactive dot, spacing 6 and size
                    // 5.
                    HomeBanner(
                        node = HomeIndicator(
                            activeColor = Color.White,
                            inactiveColor = Color.White.copy(alpha = 0.5f),
                            spacing = 6f,
                            size = 5f,
                        ),
                    )
                },
            ),
            defaultContent = HomeContent {
                HomeBanner(
                    node = HomeIndicator(
                        activeColor = Color.White,
                        inactiveColor = Color.White.copy(alpha = 0.5f),
                        spacing = 6f,
                        size = 5f,
                    ),
                )
            },
        )
    }
}

/**
 * 模板所能引用的组件类型（去重并排序），取自 [homeTemplateDecoderRegistry]。
 */
val homeTemplateComponentTypes: List<String> by lazy {
    // distinct() drops types that appear in both merged registries, and sorted() makes the list
    // order stable.
    homeTemplateDecoderRegistry.types().distinct().sorted()
}

/**
 * 首页模板的解码识别集：[homePageComponentRegistry] 加上 Header、ChannelTabRow、Indicator、FilmItem 的注册。
 */
val homeTemplateDecoderRegistry: ComponentRegistry by lazy {
    // Reading homePageComponentRegistry here forces its lazy initializer, so diagnostics are
    // installed before the decoder registry is merged.
    val pageRegistry = homePageComponentRegistry
    val decoderOnly = ComponentRegistry()
    decoderOnly.HomeHeader()
    // These registrations use empty or neutral arguments (no channels, index and count 0,
    // unspecified size) and exist only so their types count as known when decoding.
    decoderOnly.ChannelTabRow(channels = emptyList())
    decoderOnly.HomeIndicator(0, 0)
    decoderOnly.FilmItem(DpSize.Unspecified)
    pageRegistry.plus(decoderOnly)
}

internal val homeTemplateLogger: Logger by lazy { logger("HomeTemplate") }

/**
 * 把 [TemplateDiagnostics] 的告警出口接到带 `HomeTemplate` 标签的 Logger。
 */
fun installTemplateDiagnostics() {
    // Each warning line is sent to the HomeTemplate logger at warn level, wrapped in a lazy
    // message block.
    TemplateDiagnostics.setWarn { line -> homeTemplateLogger.w { line } }
}

/**
 * 远程模板可用性校验：
 *  - 解析抛错或为 null → false；
 *  - 经 [pruneTemplate] 剪枝后根节点为空 → false；
 *  - 剪枝过程抛错 → false。
 */
fun isHomeTemplateUsable(json: String): Boolean {
    // A parse that throws and a parse that returns null are both treated as unusable. Catching
    // Throwable also swallows Errors.
    val node = try {
        parseComponentJson(json)
    } catch (_: Throwable) {
        return false
    } ?: return false
    return try {
        // The template is pruned against the page registry, with the decoder registry passed as
        // the second argument. It is usable only if a root node survives pruning.
        val result = homePageComponentRegistry.pruneTemplate(node, homeTemplateDecoderRegistry)
        result.root != null
    } catch (_: Throwable) {
        false
    }
}

/**
 * 预热首页模板：提前求值 [HomeTemplateResolver.process] 的解析结果与 banner 样式，失败一律忽略。
 */
fun prewarmHomeTemplate() {
    // Each runCatching is separate, so if resolve fails, bannerStyles still runs. Both results are
    // thrown away, since only the side effect of evaluation matters.
    runCatching { HomeTemplateResolver.process.resolve(null) }
    runCatching { homePageComponentRegistry.bannerStyles() }
}

/**
 * 把一条模板诊断渲染为可落日志的一行（[prefix] 作为事件名）；
 * 有 cause 时追加异常类名，有 message 时追加去换行、截断到 160 字符的详情。
 */
fun TemplateProblem.toLogLine(prefix: String): String = buildString {
    // Builds a line such as "home_template_fallback reason=<code> component=<name> path=<path>"
    // and appends the error fields only when a cause is present.
    append(prefix)
    append(" reason=").append(reason.code)
    append(" component=").append(component)
    append(" path=").append(path)
    cause?.let { c ->
        append(" error=").append(c::class.simpleName)
        // Newlines become spaces so the entry stays on one line. A message of 300 characters keeps
        // only its first 160.
        c.message?.let { append(" detail=").append(it.replace('\n', ' ').take(160)) }
    }
}

/** 把一条【节点被跳过】诊断渲染为可落日志的一行（事件名 `home_template_skip_node`）。 */
fun TemplateProblem.toSkipNodeLog(): String = toLogLine("home_template_skip_node")

/** 把一条【整页降级】诊断渲染为可落日志的一行（事件名 `home_template_fallback`）。 */
fun TemplateProblem.toFallbackLog(): String = toLogLine("home_template_fallback")

/**
 * 除非 [showVipRow] 为 true，否则从树中删去 [HomeVipRow] 节点（连同紧挨在它前面的一个 Spacer）。
 */
fun ComponentNode.withoutHiddenVipRow(showVipRow: Boolean = false): ComponentNode {
    // When showVipRow is true, the same instance is returned with no traversal.
    if (showVipRow) return this
    return dropVipRowNode(this)
}

/** 递归删去 ComponentNode 树（含 properties 中的 JSON）里的 [HomeVipRow] 节点；无变化时返回原节点。 */
private fun dropVipRowNode(node: ComponentNode): ComponentNode {
    // The cast holds because dropVipRowJson returns either the same JsonObject or a new JsonObject
    // for a JsonObject input.
    val properties = dropVipRowJson(node.properties) as JsonObject
    // Children are processed first, so a HomeVipRow nested deeper is removed before this level's
    // list is filtered.
    val mappedChildren = node.children.map(::dropVipRowNode)
    // The list is rebuilt only when a HomeVipRow is present. Otherwise mappedChildren keeps its
    // identity, which the later unchanged-check relies on.
    val filtered = if (mappedChildren.any { it.type == "HomeVipRow" }) {
        val out = ArrayList<ComponentNode>(mappedChildren.size)
        var afterSpacer = false
        for (child in mappedChildren) {
            val type = child.type
            if (type == "HomeVipRow") {
                // 连同紧挨在前面的一个 Spacer 一起去掉
                if (afterSpacer) out.removeAt(out.lastIndex)
                // Resetting the flag means that in [Spacer, HomeVipRow, HomeVipRow], the second
                // row does not remove anything. The result is [], and no further item is lost.
                afterSpacer = false
                continue
            }
            out.add(child)
            afterSpacer = type == "Spacer"
        }
        out
    } else {
        mappedChildren
    }
    // If the properties, the list and every child are the same instances, the original node is
    // returned. Parents then see no change and avoid copying. Indices line up because map keeps
    // the list size when nothing was filtered.
    if (properties === node.properties && filtered === mappedChildren &&
        mappedChildren.indices.all { mappedChildren[it] === node.children[it] }
    ) {
        return node
    }
    // Something changed, so a new node is built with the rewritten properties and the filtered
    // children.
    return node.copy(properties = properties, children = filtered)
}

/** 同 [dropVipRowNode]，但作用于 JSON 树：数组中 `type` 为 HomeVipRow 的对象连同其前一个 Spacer 被删去。 */
private fun dropVipRowJson(element: JsonElement): JsonElement = when (element) {
    is JsonArray -> {
        // The array goes through the same bottom-up pass as node children. An element's type is
        // read from its "type" primitive.
        val mappedChildren = element.map(::dropVipRowJson)
        val filtered = if (mappedChildren.any {
                ((it as? JsonObject)?.get("type") as? JsonPrimitive)?.content == "HomeVipRow"
            }
        ) {
            val out = ArrayList<JsonElement>(mappedChildren.size)
            var afterSpacer = false
            for (child in mappedChildren) {
                // Non-objects, and objects without a string "type", give null. Null is neither
                // HomeVipRow nor Spacer, so such an element clears afterSpacer and is kept.
                val type = ((child as? JsonObject)?.get("type") as? JsonPrimitive)?.content
                if (type == "HomeVipRow") {
                    if (afterSpacer) out.removeAt(out.lastIndex)
                    afterSpacer = false
                    continue
                }
                out.add(child)
                afterSpacer = type == "Spacer"
            }
            out
        } else {
            mappedChildren
        }
        // The original array is returned only when nothing was filtered and every element kept its
        // identity. Otherwise a new JsonArray wraps the result.
        if (filtered === mappedChildren && mappedChildren.indices.all { mappedChildren[it] === element[it] }) {
            element
        } else {
            JsonArray(filtered)
        }
    }
    is JsonObject -> {
        // 仅在首个值发生变化时才复制 map，无变化则原样返回。
        var out: MutableMap<String, JsonElement>? = null
        for ((key, value) in element) {
            val mapped = dropVipRowJson(value)
            // Change is detected by identity. A value that came back as the same instance is not
            // written again.
            if (mapped !== value) {
                // On the first change, all entries are copied once. Later changes overwrite single
                // keys in that copy.
                if (out == null) out = element.toMutableMap()
                out[key] = mapped
            }
        }
        // When no value changed, the original object is returned, so ancestors can tell nothing
        // changed beneath them.
        if (out != null) JsonObject(out) else element
    }
    else -> element
}
