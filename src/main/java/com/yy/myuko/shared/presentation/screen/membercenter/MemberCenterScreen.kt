/*
 * Renders the member center page. MemberCenterScreen binds a MemberCenterViewModel to the
 * composition: it sends Load on entry and, through a resume gate, on return to the foreground,
 * reports resume and pause to the view model, and routes the view model's side effects to the
 * toaster. MemberCenterScreenContent keeps no data of its own. It takes a MemberCenterState and an
 * action callback, derives levels, labels, benefit rows, privilege cells and coin progress from
 * the catalog and the current membership, and lays out a title bar, a scrolling card column, a
 * bottom call-to-action, a floating stale-data bar and the exchange bottom sheet. User input flows
 * back only as MemberCenterAction values or through the onBack and onExchangeDone callbacks. The
 * private fixtures describe a three-level catalog and two exchange groups, and fakeTokens maps
 * their color strings onto palette fields.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.membership.model.BenefitIconLayer
import com.yy.myuko.shared.domain.membership.model.BenefitIconTint
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.MemberBenefit
import com.yy.myuko.shared.domain.membership.model.MemberCapabilities
import com.yy.myuko.shared.domain.membership.model.MemberColorPalette
import com.yy.myuko.shared.domain.membership.model.MemberColorTokens
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.membership.model.isMember
import com.yy.myuko.shared.domain.welfare.model.ExchangePlan
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup
import com.yy.myuko.shared.presentation.component.exchange.ExchangeBottomSheet
import com.yy.myuko.shared.presentation.membership.theme.rememberMemberColorsOrNull
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.arrowLeft
import com.yy.myuko.shared.presentation.screen.membercenter.component.MemberBenefitTable
import com.yy.myuko.shared.presentation.screen.membercenter.component.MemberIdentityCard
import com.yy.myuko.shared.presentation.screen.membercenter.component.MemberPrivilegeCard
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StaleContentBar
import com.yy.myuko.shared.presentation.widget.TitleBar
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown
import com.yy.myuko.shared.presentation.widget.rememberStaleBarGate
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/** Fake membership fixtures. */
private val fakeCaps = MemberCapabilities(
    adFree = false,
    maxQuality = "",
    maxSpeed = emptyList(),
    downloadEnabled = false,
    dailyDownloadLimit = 0,
    maxDevices = 0,
    maxConcurrent = 0,
    canWatchVip = false,
    canWatchSvip = false,
)

/**
 * Free tier fixture at rank 0 with isFree true, no benefits, and every color token built from
 * empty strings and empty lists.
 */
private val fakeFreeLevel = MembershipLevel(
    levelId = "0",
    name = "普通用户",
    badgeText = "",
    rank = 0,
    isFree = true,
    enabled = true,
    colors = fakeTokens("", "", "", "", emptyList<String>(), emptyList<String>(), emptyList<String>()),
    capabilities = fakeCaps,
    benefits = emptyList<MemberBenefit>(),
)

/**
 * Bronze fixture at rank 101 with four benefits; its levelId matches the first group in
 * fakeGroups. The color arguments land where fakeTokens maps them, so the second list here becomes
 * borderContainerBg.
 */
private val fakeBronzeLevel = MembershipLevel(
    levelId = "101",
    name = "青铜会员",
    badgeText = "VIP",
    rank = 101,
    isFree = false,
    enabled = true,
    colors = fakeTokens(
        "#342f25",
        "#845307",
        "#a67833",
        "#f2e5d1",
        listOf("#ecca97", "#a67833"),
        listOf("#fcefd8", "#dab786"),
        listOf("#fcf1e5", "#ebdcc2"),
    ),
    capabilities = fakeCaps,
    benefits = listOf(
        fakeBenefit("noads", "免广告特权", "全站免广告"),
        fakeBenefit("resolution", "蓝光画质", "1080P"),
        fakeBenefit("download", "离线缓存", "100集"),
        fakeBenefit("service", "专属客服", "优先响应"),
    ),
)

/**
 * Gold fixture at rank 103, above bronze, with five benefits; its noads benefit has an empty
 * description.
 */
private val fakeGoldLevel = MembershipLevel(
    levelId = "103",
    name = "黄金会员",
    badgeText = "SVIP",
    rank = 103,
    isFree = false,
    enabled = true,
    colors = fakeTokens(
        "#3a2410",
        "#8d4100",
        "#bb5400",
        "#ffe7b8",
        listOf("#e0a356", "#b35101"),
        listOf("#ffeec4", "#f0c275"),
        listOf("#fff0cd", "#ffdca3"),
    ),
    capabilities = fakeCaps,
    benefits = listOf(
        fakeBenefit("noads", "免广告特权", ""),
        fakeBenefit("resolution", "蓝光画质", "4K"),
        fakeBenefit("download", "离线缓存", "200集"),
        fakeBenefit("service", "专属客服", "专属通道"),
        fakeBenefit("birthday", "生日礼包", "专属福利"),
    ),
)

/**
 * Catalog fixture listing the levels free, bronze, gold, which is ascending rank order.
 */
private val fakeCatalog = MembershipCatalog(
    configVersion = 1,
    vipSystemEnabled = true,
    levels = listOf(fakeFreeLevel, fakeBronzeLevel, fakeGoldLevel),
)

/**
 * Exchange group fixtures, one per paid level; each group's first two fields repeat the matching
 * level fixture's levelId, and each group holds a single plan.
 */
private val fakeGroups = listOf(
    ExchangePlanGroup("101", "101", "青铜会员", listOf(ExchangePlan("b7", "101", 168f, 1500))),
    ExchangePlanGroup("103", "103", "黄金会员", listOf(ExchangePlan("g7", "103", 168f, 4000))),
)

/**
 * Bottom call-to-action bar: a full-width pill button that takes its background and text colors
 * from the member palette when level is a member level, and otherwise from brandColor and
 * textAndIconColorAnti.
 */
@Composable
private fun MemberCenterCta(
    label: String,
    level: MembershipLevel?,
    onClick: () -> Unit,
) {
    val colorScheme = MyukoTheme.colorScheme
    // A null level, or one for which isMember() is false, passes null here, which selects the
    // theme fallbacks used below.
    val colors = rememberMemberColorsOrNull(
        if (level != null && level.isMember()) level else null,
    )

    // The outer column paints the page background behind the button and adds huge horizontal
    // padding and medium top padding around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorScheme.bgColorPage)
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = 0.dp)
            .padding(top = MyukoTheme.paddings.medium)
            // 底部按钮避开导航条
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clip comes before background and clickable, so both the fill and the touch area follow
        // the rounded shape. Vertical padding comes last, so it sits inside the clickable area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.full)
                .background(colors?.buttonBg ?: colorScheme.brandColor)
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = true,
                    onClick = onClick,
                )
                .padding(vertical = MyukoTheme.paddings.mediumLarge),
            contentAlignment = Alignment.Center,
        ) {
            SingleText(
                text = label,
                color = colors?.buttonText2 ?: colorScheme.textAndIconColorAnti,
                fontWeight = FontWeight.Medium,
                style = MyukoTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * 会员中心 Screen 容器。
 */
@Composable
fun MemberCenterScreen(
    onBack: () -> Unit = {},
    onExchangeDone: () -> Unit = {},
    viewModel: MemberCenterViewModel = androidx.lifecycle.viewmodel.compose.viewModel { MemberCenterViewModel() },
) {
    // State is collected with the lifecycle-aware helper, and each new state recomposes the
    // content below.
    val containerState by viewModel.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // 首入加载
    LaunchedEffect(Unit) { viewModel.dispatchAction(MemberCenterAction.Load) }
    // The gate is remembered, so it survives recomposition. A new gate is created if the screen
    // leaves composition and enters it again.
    val resumeGate = remember { MemberCenterResumeLoadGate() }
    // 回到前台：标记可见，并由闸门决定是否重新加载
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.onScreenResumed(true)
        // ON_RESUME also fires when the screen first reaches the resumed state. Whether this
        // repeats the initial Load therefore depends on what shouldLoadOnResume returns on its
        // first call.
        if (resumeGate.shouldLoadOnResume()) {
            viewModel.dispatchAction(MemberCenterAction.Load)
        }
    }
    // Paired with the resume handler, so the view model receives resumed true and false in
    // lifecycle order.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        viewModel.onScreenResumed(false)
    }
    // 把 VM 发射的 effect 交给 Toaster
    LaunchedEffect(viewModel) {
        // Keyed on viewModel, the collection is cancelled when the screen leaves composition and
        // restarts if a different view model instance is passed in.
        viewModel.sideEffects.collect(
            ToasterSideEffectCollector(toaster),
        )
    }
    // Only the state and the dispatch function reach the content, so MemberCenterScreenContent can
    // be driven without a view model.
    MemberCenterScreenContent(
        state = containerState,
        onAction = viewModel::dispatchAction,
        onBack = onBack,
        onExchangeDone = onExchangeDone,
    )
}

/**
 * 会员中心 Screen 内容。
 */
@OptIn(ExperimentalTime::class)
@Composable
fun MemberCenterScreenContent(
    state: MemberCenterState,
    onAction: (MemberCenterAction) -> Unit,
    onBack: () -> Unit = {},
    onExchangeDone: () -> Unit = {},
) {
    val colorScheme = MyukoTheme.colorScheme
    val staleGate = rememberStaleBarGate()
    val pageLoadingVisible = rememberPageLoadingShown(state.showFullPageLoading)

    // While loading is shown, the early return composes nothing else, so the stale bar and the
    // exchange sheet are also absent until loading ends.
    if (pageLoadingVisible) {
        // 整页居中加载
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colorScheme.bgColorPage),
            contentAlignment = Alignment.Center,
        ) {
            PageLoadingIndicator()
        }
        return
    }

    val catalog = state.catalog
    // A null membership is treated as None, so unknown membership renders the same as a
    // non-member.
    val membership = state.membership ?: CurrentMembership.None
    // 当前身份所在档（有效或已过期）；无会员为 null
    val membershipLevel: MembershipLevel? = when (membership) {
        is CurrentMembership.Active -> membership.level
        is CurrentMembership.Expired -> membership.level
        CurrentMembership.None -> null
    }

    // Each catalog-derived value is null or falls back while catalog is null, and is recomputed
    // only when membership or catalog change. targetLvl supplies the CTA's preferred exchange
    // level, while displayLvl drives the identity card, the privilege card and the benefit-table
    // highlight.
    val targetLvl: MembershipLevel? = remember(membership, catalog) { catalog?.let { targetLevel(membership, it) } }
    val displayLvl: MembershipLevel? = remember(membership, catalog) { catalog?.let { displayLevel(membership, it) } }
    // Without a catalog, the CTA label falls back to the fixed exchange prompt.
    val title: String = remember(membership, catalog) { catalog?.let { ctaLabel(membership, it) }
        ?: "兑换会员 解锁专属权益"
    }

    // Benefit rows depend on catalog alone, so a change in membership does not rebuild them.
    val benefits: List<BenefitRow> = remember(catalog) { catalog?.let { benefitRows(it) } ?: emptyList() }

    val cells: List<PrivilegeCell> = remember(membership, catalog) {
        // privilegeLevel chooses whose privileges are shown, and privilegeCells builds the cells
        // from that level.
        catalog?.let { privilegeCells(it, privilegeLevel(membership, it)) } ?: emptyList()
    }

    // Keyed on membership, catalog, exchange groups and coin balance, so a balance change after an
    // exchange recomputes it. It is null without a catalog.
    val coinProgress = remember(membership, catalog, state.exchangeGroups, state.coinBalance) {
        catalog?.let {
            coinProgress(
                current = membership,
                catalog = it,
                groups = state.exchangeGroups,
                coinBalance = state.coinBalance,
            )
        }
    }
    // Clock.System.now() is read only when isLoggedIn or membershipTiers change, so the lines
    // reflect that moment rather than the time of each recomposition. Logged-out users get an
    // empty list.
    val membershipTierLines = remember(state.isLoggedIn, state.membershipTiers) {
        if (state.isLoggedIn) {
            queuedMembershipTierLines(
                tiers = state.membershipTiers,
                now = Clock.System.now(),
            )
        } else {
            emptyList()
        }
    }
    // 页面底色
    val pageBg = colorScheme.bgColorPage
    // 会员渐变边框色：取当前会员档的配色；非会员为 null
    val memberColors = rememberMemberColorsOrNull(
        if (membershipLevel != null && membershipLevel.isMember()) membershipLevel else null,
    )
    // 取 borderContainerBg 渐变尾端，缺省时回落品牌边框色
    val gradientBorderColor = memberColors?.borderContainerBg?.lastOrNull()
        ?: colorScheme.brandColorBorder
    // 顶部渐变：边框色过渡到页面底色
    val gradientBrush = remember(gradientBorderColor, pageBg) {
        // Stops at 0 and 0.16 fade the border color into the page color over the top 16% of the
        // column's height, and the page color holds below that. For example, on a column 2000 px
        // tall the fade ends at 320 px.
        Brush.verticalGradient(
            0f to gradientBorderColor,
            0.16f to pageBg,
        )
    }
    // Holds the measured title bar height in pixels and starts at 0, so the stale bar sits at the
    // top edge until the first measurement. The lambda form of offset reads this value during
    // placement.
    var contentHeightPx by remember { mutableIntStateOf(0) }
    // Only an active membership passes a level id to the exchange sheet. An expired one yields
    // null here, even though membershipLevel keeps its level.
    val currentLevelId = when (membership) {
        is CurrentMembership.Active -> membership.level.levelId
        else -> null
    }
    val columnModifier = Modifier
        .fillMaxSize()
        .background(gradientBrush)
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = columnModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // onSizeChanged writes this box's height into contentHeightPx, which places the stale
            // bar just below the title bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { contentHeightPx = it.height },
                contentAlignment = Alignment.TopStart,
            ) {
                TitleBar(
                    title = "会员中心",
                    leftIcon = AppIcons.arrowLeft,
                    onLeftClick = onBack,
                )
            }
            // weight(1f) gives the scrolling cards all the height left after the title bar and the
            // CTA, so the CTA stays at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = MyukoTheme.paddings.huge, vertical = 0.dp),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
                horizontalAlignment = Alignment.Start,
            ) {
                // The identity card's exchange button opens the sheet with no preferred level,
                // unlike the bottom CTA. reserveCoinProgress is not remembered, so it runs on
                // every recomposition.
                MemberIdentityCard(
                    isLoggedIn = state.isLoggedIn,
                    membership = membership,
                    targetLevel = displayLvl,
                    avatarUrl = state.userAvatar,
                    coinBalance = state.coinBalance,
                    coinProgress = coinProgress,
                    onExchangeClick = { onAction(MemberCenterAction.ShowExchangeSheet(null)) },
                    membershipTierLines = membershipTierLines,
                    showCoinProgress = reserveCoinProgress(
                        coinProgress = coinProgress,
                        exchangeGroups = state.exchangeGroups,
                    ),
                )
                // privilegeHint receives the nullable catalog directly, unlike the other derived
                // values.
                MemberPrivilegeCard(
                    cells = cells,
                    targetLevel = displayLvl,
                    footnote = privilegeHint(membership, catalog),
                )
                // The benefit table is left out while catalog is null.
                catalog?.let {
                    MemberBenefitTable(
                        catalog = it,
                        rows = benefits,
                        highlightLevelId = displayLvl?.levelId,
                    )
                }
                Spacer(modifier = Modifier.height(MyukoTheme.paddings.large))
            }
            // CTA 配色取当前身份档，否则取套餐首个付费档
            val ctaLevel = membershipLevel ?: catalog?.paidLevels()?.firstOrNull()
            // The CTA sends targetLvl's id, which is null when catalog is null or targetLevel
            // finds no level.
            MemberCenterCta(label = title, level = ctaLevel, onClick = { onAction(MemberCenterAction.ShowExchangeSheet(targetLvl?.levelId)) })
        }
        // 数据过期提示条，浮在标题栏下方
        StaleContentBar(
            visible = state.isAccountDataStale,
            onClick = { onAction(MemberCenterAction.RefreshFromStaleBar) },
            modifier = Modifier.offset { IntOffset(0, contentHeightPx) },
            gate = staleGate,
        )
        // The sheet is always composed, and isExchangeSheetVisible decides whether it is shown.
        // After a payment it dismisses first and then dispatches Load, so membership and balance
        // refresh. A coin exchange goes to onExchangeDone instead.
        ExchangeBottomSheet(
            visible = state.isExchangeSheetVisible,
            groups = state.exchangeGroups,
            coinBalance = state.coinBalance,
            activeLevelId = currentLevelId,
            preferredLevelId = state.exchangePreferredLevelId,
            onDismiss = { onAction(MemberCenterAction.DismissExchangeSheet) },
            onAfterPay = {
                onAction(MemberCenterAction.DismissExchangeSheet)
                onAction(MemberCenterAction.Load)
            },
            onAfterCoinExchange = onExchangeDone,
            fromMemberCenter = true,
        )
    }
}

/** Builds fake benefit fixture. */
private fun fakeBenefit(
    id: String,
    label: String,
    value: String,
): MemberBenefit {
    // The icon URL ends in the benefit id plus .png; for example, id download gives download.png.
    val url = "https://static.example.com/benefit/$id.png"
    // label becomes name and value becomes desc, with a single icon layer using the Member tint.
    return MemberBenefit(
        key = id,
        name = label,
        desc = value,
        iconLayers = listOf(BenefitIconLayer(url = url, tint = BenefitIconTint.Member)),
    )
}

/** Builds fake member color palette; light and dark share the same tokens. */
private fun fakeTokens(
    badgeBg: String,
    badgeText: String,
    valueText: String,
    hoverColor: String,
    progressGradient: List<String>,
    avatarRing: List<String>,
    cardBg: List<String>,
): MemberColorPalette {
    // Parameter names differ from the fields they fill: badgeBg feeds buttonBg and labelBg,
    // badgeText feeds buttonText and textButtonPrimary, valueText feeds buttonText2 and
    // textButtonSecondary, hoverColor feeds page, progressGradient feeds textIcon, avatarRing
    // feeds borderContainerBg, and cardBg feeds buttonIconLabelBorder.
    val tokens = MemberColorTokens(
        buttonBg = badgeBg, buttonText = badgeText, buttonText2 = valueText,
        page = hoverColor, textButtonPrimary = badgeText, textButtonSecondary = valueText,
        labelBg = badgeBg, textIcon = progressGradient,
        buttonIconLabelBorder = cardBg, borderContainerBg = avatarRing,
    )
    return MemberColorPalette(
        light = tokens,
        dark = tokens,
    )
}
