package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.benefit.BenefitCatalog
import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitPendingKind
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.presentation.widget.SingleText

import org.koin.mp.KoinPlatform

@Composable
@Navigation(route = NavigationRoute.SkinStore)
fun SkinStoreScreen(
    viewModel: SkinStoreViewModel = koinViewModel(scope = currentScope()),
    navigator: Navigator
) {
    // 框架
    LifecycleControlledBox(
        modifier = Modifier.background(MyukoTheme.colorScheme.backgroundPage),
        viewModel = viewModel,
        onEffect = { effect ->
            when (effect) {
                ShowToast -> Unit
                is BenefitPurchaseEffect -> {
                    // This check runs on its own, before and apart from the branch below. One
                    // effect can both refresh the benefit status and update skin ownership or show
                    // a toast.
                    if (effect.forTarget(SELF_BENEFIT_TARGET_ID)) {
                        // SandboxSelf 有一笔购买靶心**等于"自己"** — 结果回传到 BenefitViewModel，
                        //   下面的 lifecycle / benefitActivePlans 刷新
                        benefitViewModel?.handle(BenefitAction.LoadStatus)
                    }
                    // A successful BUY that is not an app skin does nothing here. Any other
                    // outcome shows a toast, but only when it carries a message: Cancelled,
                    // Failed, or a success of another kind.
                    if (effect is BenefitPurchaseEffect.Succeeded && isAppSkinPurchase(effect)) {
                        // 解锁 code → buyItem() 先发 SyncReceipt，configAction 后发 LoadSkins：
                        // 这里只给刚刚解锁的 skinId 调一笔 CheckSkinOwned 把 owned 立即翻 true
                        // （下一帧 lifecycle-refresh 会再次对齐全量快照）
                        viewModel.handle(SkinStoreAction.CheckSkinOwned(effect.targetId))
                    } else if (effect !is BenefitPurchaseEffect.Succeeded || effect.kind != BenefitPendingKind.BUY) {
                        // Cancelled + Failed → 弹窗留白（权益购买是二次确认 + 二次转圈，体验更粗重）
                        effect.message?.let { viewModel.handle(SkinStoreAction.ShowToast(it)) }
                    }
                }
            }
        }
    ) {
            // CheckSkinOwned 有可能永久一条就一直 owned=true（一次性 BUY 权益该样式的体现）
            val benefitState by benefitViewModel.observeAsState(immediately = true)
            // - App 皮肤 Tab 专属权益：见 header 里的 VipCtaCard；点一下直达 SkinStoreVip
    }
}

@Composable
private fun ThemesTabContent(
    state: SkinStoreState,
    activeThemeId: String?,
    activeAccent: Color?,
    onActiveThemeChange: (String?) -> Unit,
    onAccentChange: (Color) -> Unit,
    onSkinClick: (Any) -> Unit,
    onApplyClick: (String) -> Unit
) {
    val isDark = LocalIsDarkTheme.current
    val bannerEntries = buildBannerEntries(state, builtInEntries())
    // 根据维护状态动态决定点击行为
    val onCardClick: () -> Unit = {
        if (state.isMaintenanceMode || state.isVersionUpdateMode) {
            onSkinClick(SkinStoreViewEffect.ShowMaintenanceDialog)
        } else {
            onSkinClick(SkinStoreViewEffect.ShowSnackbar("活动内容暂未开启，敬请期待"))
        }
    }

    // Adaptive fits as many columns as the width allows, each at least 166dp wide.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(166.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = MyukoTheme.paddings.huge,
            top = MyukoTheme.paddings.large,
            end = MyukoTheme.paddings.huge,
            bottom = MyukoTheme.paddings.huge
        ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)
    ) {
        // Banner and subhead span the full row above the skin grid.
        item(span = { GridItemSpan(maxLineSpan) }) {
            MockupThemeBanner(
                entries = bannerEntries,
                activeThemeId = activeThemeId,
                activeAccent = activeAccent,
                isDark = isDark,
                isMaintenanceMode = state.isMaintenanceMode || state.isVersionUpdateMode,
                onActiveThemeChange = onActiveThemeChange,
                onAccentChange = onAccentChange,
                onCardClick = onCardClick
            )
        }

        // 副标题
        item(span = { GridItemSpan(maxLineSpan) }) {
            ThemesTabSubhead()
        }

        items(
            count = state.skinsList.size,
            key = { index -> state.skinsList[index].skinsId }
        ) { index ->
            val config = state.skinsList[index]
            ThemesSkinRow(
                config = config,
                listState = state,
                isDark = isDark,
                previewBrush = MockupPreviewBrushes.getOrNull((index + 1) % MockupPreviewBrushes.size),
                isApproved = !state.isMaintenanceMode && !state.isVersionUpdateMode && config.isApproved == 1,
                onStatusClick = {
                    when {
                        // Maintenance or version-update mode is checked before everything else.
                        // Then come approval, paid-unowned, and VIP, in that order. An owned
                        // unlockType 1 skin falls through to the plain click.
                        state.isMaintenanceMode || state.isVersionUpdateMode ->
                            onSkinClick(SkinStoreViewEffect.ShowMaintenanceDialog)
                        config.isApproved != 1 ->
                            onSkinClick(SkinStoreViewEffect.ShowSnackbar("该皮肤暂未开放使用"))
                        config.unlockType == 1 && !state.isOwned(config.skinsId) ->
                            onSkinClick(SkinStoreViewEffect.ShowPurchaseDialog(config))
                        // A VIP skin always opens the VIP dialog, whether or not it is owned.
                        config.unlockType == 2 ->
                            onSkinClick(SkinStoreViewEffect.ShowVipDialog(config))
                        else ->
                            onSkinClick(config)
                    }
                },
                onApplyClick = onApplyClick
            )
        }
    }
}

/*
 * 主题 Tab · 副标题 + 一份横向排列的皮肤卡片
 */
@Composable
private fun ThemesTabSubhead() {
    SingleText(
        text = "皮肤预览",
        style = MyukoTheme.typography.bodyLargeEmphasized,
        color = MyukoTheme.colorScheme.textAndIconColorBase
    )

    Spacer(modifier = Modifier.height(MyukoTheme.paddings.medium))

    SingleText(
        text = "暂无上架皮肤",
        style = MyukoTheme.typography.bodySmallEmphasized,
        color = MyukoTheme.colorScheme.textAndIconColorAverage
    )
}

/*
 * 皮肤主题 Tab
 */
@Composable
private fun SkinsTabContent(
    state: SkinStoreState,
    onSkinClick: (Any) -> Unit,
    onApplyClick: (String) -> Unit
) {
    val isDark = LocalIsDarkTheme.current
    LazyVerticalGrid(
        columns = GridCells.Adaptive(166.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = MyukoTheme.paddings.huge,
            top = MyukoTheme.paddings.large,
            end = MyukoTheme.paddings.huge,
            bottom = MyukoTheme.paddings.huge
        ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)
    ) {
        items(
            count = state.skinsList.size,
            key = { index -> state.skinsList[index].skinsId }
        ) { index ->
            SkinsSkinItem(
                config = state.skinsList[index],
                listState = state,
                isCurrentSkin = SkinUtils.currentSkinId() == state.skinsList[index].skinsId,
                isDark = isDark,
                onSkinClick = onSkinClick,
                onApplyClick = onApplyClick
            )
        }
    }
}

/*
 * VIP 专享 Tab
 */
@Composable
private fun VipEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MyukoTheme.paddings.massive),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SingleText(
            text = "暂无 VIP 专享主题",
            style = MyukoTheme.typography.bodyMedium
        )
        SingleText(
            text = "开通会员后可解锁更多专属内容",
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodySmall
        )
    }
}

@Composable
private fun VipTabContent(
    state: SkinStoreState,
    isDark: Boolean,
    onSkinClick: (Any) -> Unit,
    onApplyClick: (String) -> Unit,
    onVipCtaClick: () -> Unit
) {
    // The VIP tab lists only unlockType 2 skins.
    val list = state.skinsList.filter { it.unlockType == 2 }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(166.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = MyukoTheme.paddings.huge,
            top = MyukoTheme.paddings.large,
            end = MyukoTheme.paddings.huge,
            bottom = MyukoTheme.paddings.huge
        ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)
    ) {
        // 顶部会员入口卡片
        item(span = { GridItemSpan(maxLineSpan) }) {
            VipCtaCard(onVipCtaClick)
        }

        // The CTA card is always shown. Below it comes either the empty state, or a header
        // followed by the VIP skins.
        if (list.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                VipEmptyState()
            }
        } else {
            item(span = { GridItemSpan(maxLineSpan) }) {
                VipTabHeader()
            }
            items(
                count = list.size,
                key = { index -> list[index].skinsId }
            ) { index ->
                VipSkinItem(
                    config = list[index],
                    listState = state,
                    isDark = isDark,
                    onSkinClick = onSkinClick,
                    onApplyClick = onApplyClick
                )
            }
        }
    }
}

/* ---- 辅助函数 ---- */

private fun applyButtonText(config: SkinsConfig): String = when (config.unlockType) {
    // The label depends only on unlockType, not on ownership. A coinPrice of 100 gives "100金币解锁".
    2 -> "VIP专享"
    1 -> "${config.coinPrice}金币解锁"
    else -> "应用"
}

private fun buildBannerEntries(
    state: SkinStoreState,
    builtIns: List<ThemeEntry>
): List<ThemeEntry> {
    val priority = buildList {
        // The current skin goes first so it leads the banner. It is then left out of the list
        // below by currentSkinId, so it does not appear twice.
        state.currentSkin?.let { add(ThemeEntry.Remote(it)) }
        state.skinsList.filter { it.skinsId != state.currentSkinId }.forEach { add(ThemeEntry.Remote(it)) }
    }
    // distinctBy keeps the first entry for each id, so remote skins win over built-ins with the
    // same id. The list is capped at three. Example: no current skin and one remote skin R gives
    // [R, builtin-light, builtin-dark].
    val merged = (priority + builtIns)
        .distinctBy { entry -> entry.id }
        .take(3)
    return merged.ifEmpty { builtIns.take(3) }
}

private fun builtInEntries(): List<ThemeEntry> = listOf(
    ThemeEntry.BuiltIn(id = "builtin-light", title = "默认浅色", isDark = false),
    ThemeEntry.BuiltIn(id = "builtin-dark", title = "默认深色", isDark = true)
)

/**
 * 判断一次购买成功是否为 App 皮肤类权益：仅 BUY 类型，并在权益目录中按 targetId 查找对应 SKU 的分类。
 */
fun isAppSkinPurchase(effect: BenefitPurchaseEffect.Succeeded): Boolean {
    // Only BUY purchases can count as app skins. Every other kind returns false before the catalog
    // is read.
    if (effect.kind != BenefitPendingKind.BUY) return false
    // If Koin is not started or has no BenefitRepository, runCatching and getOrNull yield null, so
    // the result is false instead of an exception.
    val repository = runCatching { KoinPlatform.getKoin().getOrNull<BenefitRepository>() }.getOrNull()
    val catalog: BenefitCatalog? = repository?.catalog?.value
    val skus: List<BenefitSku>? = catalog?.skus
    // An empty or missing catalog, or no SKU whose skuId equals targetId, gives false. The
    // purchase is then treated as not being an app skin.
    val sku = skus.orEmpty().firstOrNull { it.skuId == effect.targetId }
    return sku?.category == BenefitCategory.APP_SKIN
}

/**
 * A built-in entry is active only when no theme id is set and its darkness matches the current
 * mode. With a null activeThemeId, exactly one of the two built-ins matches.
 */
private fun isEntryActive(entry: ThemeEntry, activeThemeId: String?, isDark: Boolean): Boolean = when (entry) {
    is ThemeEntry.Remote -> entry.id == activeThemeId
    is ThemeEntry.BuiltIn -> activeThemeId == null && entry.isDark == isDark
}

private val LightMockupPalette = MockupPalette(
    Color(0xFFEDF0F5),
    Color(0xFFFFFFFF),
    Color(0xFFDCE3EE),
    Color(0xFFC7D0DD),
    Color(0xFFD3DBE7),
    Color(0xFF3B7BF6)
)

private val DarkMockupPalette = MockupPalette(
    Color(0xFF1B1C21),
    Color(0xFF2E313A),
    Color(0xFF3B3F4A),
    Color(0xFF4C515D),
    Color(0xFF343842),
    Color(0xFF5B8DEF)
)

private fun mockupPalette(isDark: Boolean, activeAccent: Color?): MockupPalette {
    val base = if (isDark) DarkMockupPalette else LightMockupPalette
    // Only the accent is replaced. All other colours come from the light or dark base palette.
    return if (activeAccent != null) base.copy(accent = activeAccent) else base
}
