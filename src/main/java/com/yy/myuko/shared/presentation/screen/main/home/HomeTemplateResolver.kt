/*
 * Turns a home-page JSON string into a renderable ComponentNode tree by parsing it, pruning it
 * against the registry and decoders, and falling back to the builtin tree when parsing fails or
 * the whole tree is unusable. A single-entry cache keyed on the exact JSON string lets a repeated
 * call skip parsing and logging. The lambdas are invoked only inside resolve, and a null json
 * returns the builtin tree without touching the cache.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.parser.parseComponentJson
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.feature.dynamiclayout.support.pruneTemplate

/**
 * 首页组件树解析 + 远端模板预校验降级的解析管线。
 *
 * 所需注册表用惰性 lambda 注入，首次解析时才取值。
 */
internal class HomeTemplateResolver(
    private val registry: () -> ComponentRegistry,
    private val builtin: () -> ComponentNode,
    private val decoders: () -> ComponentRegistry,
) {
    class Entry(val json: String, val node: ComponentNode)

    /**
     * Holds only the most recent input; two threads resolving at once may both compute, and the
     * later write wins.
     */
    @Volatile private var last: Entry? = null

    /**
     * 把首页 JSON 解析 + 预校验降级为可渲染的 [ComponentNode]。JSON 为 null、无法反序列化或整树
     * 不可用时回落内置树。
     *
     * 降级剪枝点打 `home_template_skip_node`（最多 20 条 + 总数）、整树打 `home_template_fallback`。
     */
    fun resolve(json: String?): ComponentNode {
        if (json == null) return builtin()
        // Matches by full string equality, so any change in the JSON replaces the cached entry.
        last?.let { if (it.json == json) return it.node }
        // Any exception thrown while parsing becomes null here, which routes to the json_parse
        // fallback.
        val parsed = runCatching { parseComponentJson(json) }.getOrNull()
        val outcome = parsed?.let { registry().pruneTemplate(it, decoders()) }
        val root = outcome?.root
        val node: ComponentNode
        if (outcome == null) {
            // JSON 无法反序列化 → 纯内置降级。
            homeTemplateLogger.w("home_template_fallback reason=json_parse component=- path=-")
            node = builtin()
        } else if (root == null) {
            // 整树不可用 → 纯内置降级，打整树级降级日志。
            outcome.fatal?.let { f ->
                homeTemplateLogger.w(f.toFallbackLog())
            }
            node = builtin()
        } else {
            // 可用路径 → 每个被跳过节点打一条 skip_node 结构化事件，超出上限时另打总数。
            outcome.skipped.take(MAX_SKIPPED_LOGS).forEach { skip -> homeTemplateLogger.w(skip.toSkipNodeLog()) }
            // With 25 skipped nodes, 20 per-node lines are logged, then one line with count=25.
            if (outcome.skipped.size > MAX_SKIPPED_LOGS) {
                homeTemplateLogger.w("home_template_skip_node_total count=${outcome.skipped.size}")
            }
            // 返回剪枝后的树，并去掉隐藏的 VIP 行。
            node = root.withoutHiddenVipRow()
        }
        // 无论走可用路径还是降级路径，都缓存最终根，避免重复解析。
        last = Entry(json, node)
        return node
    }

    companion object {
        private const val MAX_SKIPPED_LOGS = 20

        /** 首页组件树解析的进程级单例。 */
        val process: HomeTemplateResolver by lazy {
            HomeTemplateResolver(
                registry = { homePageComponentRegistry },
                builtin = { homeScreenComponentNode },
                decoders = { homeTemplateDecoderRegistry },
            )
        }
    }
}
