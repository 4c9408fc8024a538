/*
 * Turns a shop category tree and a SKU list into what the shop shows. Fixed top ids, categories
 * and benefit-key families are hidden, and card groups and cosmetic subs stay only when SKUs back
 * them. visibleShop groups SKUs by category once and builds the card groups before the tops,
 * because the "cards" top is kept only if some group survives. orDefault supplies the built-in
 * tree when the given one is null or has no tops. HIDDEN_SUBS is recomputed on each read from
 * categoryOf and isHidden, so changing HIDDEN_CATEGORIES changes it too.
 */
package com.yy.myuko.shared.domain.benefit

/**
 * 商店分类树（纯工具，零 I/O）。
 *
 * [visibleShop] 按“有 SKU 才成 tab”裁 tab；隐藏规则内置于本类（纯逻辑）。
 */
object ShopTree {
    /** 从商店一级 tab 中隐去的 top id（仅按 id 过滤）。 */
    private val HIDDEN_TOPS: Set<String> = setOf("recommend")

    /** 本地陈列的子分类 id：字体 / 弹幕皮肤。 */
    val LOCAL_LISTED_SUBS: Set<String> by lazy {
        // Built once, on first access.
        setOf("font", "danmaku_skin")
    }

    /**
     * 视觉上整页隐藏的权益分类（当前为 [BenefitCategory.APP_SKIN]）；放开 = 从本集合移除。
     * [visibleShop] 过滤树节点、[visibleSkus] 过滤商品、[isHiddenMineItem] 过滤「我的」条目。
     */
    private val HIDDEN_CATEGORIES: Set<BenefitCategory> = setOf(BenefitCategory.APP_SKIN)

    /** 隐藏的 benefitKey 家族：与某项相等，或以「该项.」为前缀即命中。 */
    private val HIDDEN_BENEFIT_KEYS: Set<String> = setOf("signin.makeup")
    /**
     * A family covers the key itself and anything under it after a dot: "signin.makeup" and
     * "signin.makeup.x" match, but "signin.makeupx" does not.
     */
    fun isHiddenBenefitKey(benefitKey: String): Boolean {
        // Trimmed only for the comparison, so padding around a key does not slip past the match.
        val k = benefitKey.trim()
        return HIDDEN_BENEFIT_KEYS.any { k == it || k.startsWith("$it.") }
    }

    /** 兜底默认树：传入树为 null 或 tops 为空时由 [orDefault] 使用。 */
    private val Default = ShopCategoryTree(
        null,
        tops = listOf(
            ShopNode("recommend", "推荐", 0),
            ShopNode("cards", "权益卡", 1),
            ShopNode(
                "cosmetic", "装扮", 2,
                children = listOf(
                    ShopNode("app_skin", "App 皮肤", 0),
                    ShopNode("font", "字体", 1),
                    ShopNode("danmaku_skin", "弹幕皮肤", 2),
                ),
            ),
            ShopNode("mine", "我的", 3),
        ),
        cardGroups = listOf(
            ShopNode("download", "下载与缓存", 0),
            ShopNode("quality", "清晰度", 1),
            ShopNode("pc", "PC 端", 2),
            ShopNode("cast", "投屏", 3),
            ShopNode("ad", "免广告", 4),
        ),
    )

    /**
     * sortedBy is stable, so nodes with equal sort keep their input order.
     */
    private fun List<ShopNode>.shown(): List<ShopNode> =
        filter { it.visible }.sortedBy { it.sort }

    /** subId → 装扮子类（仅装扮 3 格映射有意义），非装扮格恒 null。 */
    fun categoryOf(subId: String): BenefitCategory? = when (subId) {
        "app_skin" -> BenefitCategory.APP_SKIN
        "font" -> BenefitCategory.FONT
        "danmaku_skin" -> BenefitCategory.DANMAKU_SKIN
        else -> null
    }

    /** 装扮子格中所属分类被隐藏的 subId。 */
    val HIDDEN_SUBS: Set<String> get() =
        setOf("app_skin", "font", "danmaku_skin")
            .filterTo(mutableSetOf()) { categoryOf(it)?.let(::isHidden) == true }

    /**
     * A null category is never hidden.
     */
    fun isHidden(category: BenefitCategory?): Boolean = category != null && category in HIDDEN_CATEGORIES

    /**
     * 「我的」条目是否隐藏：benefitKey 命中 [HIDDEN_BENEFIT_KEYS]，或分类被隐藏
     * （分类缺失时以 `theme.skin.` 开头的 benefitKey 视作 App 皮肤）。
     */
    fun isHiddenMineItem(benefitKey: String, category: BenefitCategory?): Boolean =
        isHiddenBenefitKey(benefitKey) || isHidden(
            category ?: if (benefitKey.startsWith("theme.skin.")) BenefitCategory.APP_SKIN else null
        )

    /** 滤掉属于隐藏分类或命中隐藏 benefitKey 的 SKU。 */
    fun visibleSkus(skus: List<BenefitSku>): List<BenefitSku> =
        skus.filterNot { isHidden(it.category) || isHiddenBenefitKey(it.benefitKey) }

    /** 树缺失或 tops 为空时回退到默认树。 */
    fun ShopCategoryTree?.orDefault(): ShopCategoryTree =
        if (this == null || tops.isEmpty()) Default else this

    /** 商店视图模型：隐藏硬裁掉的树 + 有商品才亮出的分组 + 默认落点。 */
    fun visibleShop(tree: ShopCategoryTree, skus: List<BenefitSku>): VisibleShop {
        // Only the CARDS bucket and the three cosmetic categories are read from this map.
        val byCategory = skus.groupBy { it.category }
        // Each visible group takes the CARDS SKUs whose groupId equals its id, ordered by order.
        // CARDS SKUs whose groupId matches no visible group appear in no group.
        val cards = tree.cardGroups.shown().mapNotNull { g ->
            val bucket = byCategory[BenefitCategory.CARDS].orEmpty().filter { s -> s.groupId == g.id }
                .sortedBy { it.order }
            // Groups with no SKUs are dropped, not shown empty.
            bucket.takeIf { it.isNotEmpty() }?.let { VisibleCardGroup(g, it) }
        }
        // Example: if app_skin is hidden, font has SKUs and danmaku_skin has none, cosmetic keeps
        // only font. Any top id not handled below is dropped.
        val tops = tree.tops.shown().filter { it.id !in HIDDEN_TOPS }.mapNotNull { top ->
            when (top.id) {
                "cosmetic" -> top.copy(
                    children = top.children.shown().filter { sub ->
                        sub.id !in HIDDEN_SUBS && categoryOf(sub.id)?.let { c -> byCategory[c] }
                            ?.isNotEmpty() == true
                    }.takeIf { it.isNotEmpty() }
                        ?: return@mapNotNull null,   // 三格全淘汰才整顶隐去
                )
                "mine" -> top.copy(children = emptyList())   // 我的 = 无二级的纯入口
                "cards" -> if (cards.isEmpty()) return@mapNotNull null
                    else top.copy(children = emptyList())   // 权益卡收看板卡，不开二级
                "recommend" -> top.copy(children = emptyList())
                else -> return@mapNotNull null
            }
        }
        // The default is the first surviving top in sort order, or null when every top was cut.
        return VisibleShop(
            tops = tops,
            cardGroups = cards,
            defaultTopId = tops.firstOrNull()?.id,
        )
    }
}
