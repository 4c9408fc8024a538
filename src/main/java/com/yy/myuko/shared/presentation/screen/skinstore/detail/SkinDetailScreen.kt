/*
 * Renders a skin detail page that previews one skin, describes it, and lets the user apply it or
 * buy it. SkinDetailScreen owns the stateful parts: it collects state and one-off effects from
 * SkinStoreViewModel, holds the visibility and target mode of the light/dark confirmation dialog,
 * and wires a purchase helper whose skin purchases reload the skin list. SkinDetailContent holds
 * no state of its own. It finds the skin's SkinsConfig by id in state.skinsList, or treats the two
 * built-in ids specially, and derives the title, accent color, mode and selection from it. It then
 * shows a loading view, a missing view, or the gallery, info section and bottom bar. Button
 * presses go back up as SkinStoreAction values through onAction, or as purchase actions through
 * the purchase helper. The gallery draws simple mockup screens from a palette built from the
 * skin's color and mode.
 */
package com.yy.myuko.shared.presentation.screen.skinstore.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.DarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.CoverAsyncImage
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.screen.skinstore.BenefitPurchaseAction
import com.yy.myuko.shared.presentation.screen.skinstore.BenefitPurchaseConfirmDialog
import com.yy.myuko.shared.presentation.screen.skinstore.BenefitPurchaseUi
import com.yy.myuko.shared.presentation.screen.skinstore.SkinStoreAction
import com.yy.myuko.shared.presentation.screen.skinstore.SkinStoreEffect
import com.yy.myuko.shared.presentation.screen.skinstore.SkinStoreState
import com.yy.myuko.shared.presentation.screen.skinstore.SkinStoreViewModel
import com.yy.myuko.shared.presentation.screen.skinstore.benefitBuyButtonLabel
import com.yy.myuko.shared.presentation.screen.skinstore.isAppSkinPurchase
import com.yy.myuko.shared.presentation.screen.skinstore.rememberBenefitPurchaseUi
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.DotIndicator
import com.yy.myuko.shared.presentation.widget.LoadingIndicatorRow
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.OutLineTextButton
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.UniversalButton

/** 皮肤详情页：收集 ViewModel 状态与副作用，并挂接权益购买。 */
@Composable
fun SkinDetailScreen(
    skinId: String,
    onBack: () -> Unit,
    onOpenRecharge: () -> Unit = {},
    viewModel: SkinStoreViewModel = androidx.lifecycle.viewmodel.compose.viewModel { SkinStoreViewModel() },
) {
    // State is read through a delegate, so each new state recomposes this screen and the content
    // below it.
    val state by viewModel.stateCollectAsStateWithLifecycle()
    // The toaster is read once here so the effect handler can show ShowToast messages without
    // reading composition locals itself.
    val toaster = LocalToaster.current
    val darkModeState = LocalDarkMode.current
    // This is the theme actually rendered, not the user's setting. It drives which built-in counts
    // as selected and is sent along with ApplySkin.
    val isDarkMode = LocalActualDarkMode.current == ActualDarkMode.Dark
    // rememberUpdatedState lets the effect handler below, which can outlive a recomposition, read
    // the current system theme when SwitchDarkMode arrives instead of a value captured earlier.
    val systemIsDark by rememberUpdatedState(isSystemInDarkTheme())
    // These two flags hold the pending mode-change confirmation. They live here because an effect,
    // not view-model state, opens the dialog, and only dismiss or confirm resets them.
    var modeChangeConfirmVisible by remember { mutableStateOf(false) }
    var modeChangeConfirmIsDark by remember { mutableStateOf(false) }

    // Effects other than the three handled kinds fall through to Unit and are ignored by this
    // screen.
    viewModel.collectSideEffects { effect ->
        when (effect) {
            is SkinStoreEffect.ShowMessage -> toaster.show(effect.message)
            is SkinStoreEffect.ShowModeChangeConfirm -> {
                // The target mode is stored before the visibility flag is raised, so the dialog
                // opens with the matching message.
                modeChangeConfirmIsDark = effect.targetIsDark
                modeChangeConfirmVisible = true
            }
            is SkinStoreEffect.SwitchDarkMode ->
                darkModeState.value =
                    when {
                        // When the skin's mode equals the system theme, the setting becomes System
                        // so the app keeps following the system. For example, a dark skin on a
                        // dark system stores System, while a dark skin on a light system stores
                        // Dark.
                        (effect.darkMode == DarkMode.Dark) == systemIsDark -> DarkMode.System
                        effect.darkMode == DarkMode.Dark -> DarkMode.Dark
                        else -> DarkMode.Light
                    }
            else -> Unit
        }
    }

    // 购买成功且为皮肤购买时重新拉取皮肤列表。
    val purchaseUi =
        rememberBenefitPurchaseUi(
            onOpenRecharge,
            { effect ->
                if (isAppSkinPurchase(effect)) {
                    // Only purchases that isAppSkinPurchase accepts trigger the reload, and every
                    // other outcome passed here is ignored. Reloading refreshes skinsList, so the
                    // page can show the bought skin's new state.
                    viewModel.dispatchAction(SkinStoreAction.RetryLoadSkins)
                }
            },
        )

    // onConfirmModeChange hides the dialog first and then dispatches ConfirmApplySkin for the same
    // skinId. This completes the two-step apply that begins when the view model answers ApplySkin
    // with a ShowModeChangeConfirm effect.
    SkinDetailContent(
        skinId = skinId,
        state = state,
        isDarkMode = isDarkMode,
        showModeChangeConfirm = modeChangeConfirmVisible,
        modeChangeToDark = modeChangeConfirmIsDark,
        onAction = viewModel::dispatchAction,
        onBack = onBack,
        onDismissModeChangeConfirm = { modeChangeConfirmVisible = false },
        onConfirmModeChange = {
            modeChangeConfirmVisible = false
            viewModel.dispatchAction(SkinStoreAction.ConfirmApplySkin(skinId))
        },
        purchaseUi = purchaseUi,
    )
}

/** 详情内容：标题栏 + 预览/信息区 + 底部操作栏 + 模式切换确认弹窗。 */
@Composable
fun SkinDetailContent(
    skinId: String,
    state: SkinStoreState,
    isDarkMode: Boolean,
    showModeChangeConfirm: Boolean,
    modeChangeToDark: Boolean,
    onAction: (SkinStoreAction) -> Unit,
    onBack: () -> Unit,
    onDismissModeChangeConfirm: () -> Unit,
    onConfirmModeChange: () -> Unit,
    purchaseUi: BenefitPurchaseUi? = null,
) {
    // Built-in skins are recognised only by these two exact ids. They have no SkinsConfig, so
    // every value below that would come from config is replaced by a fixed built-in value.
    val isBuiltIn = skinId == "builtin-light" || skinId == "builtin-dark"
    // 非内置皮肤可能需要先购买，此时底栏改为购买按钮。
    val buySku =
        if (isBuiltIn || purchaseUi == null) {
            // Built-ins, and screens without a purchase helper, never show a buy button.
            null
        } else {
            // The SKU id is "theme.skin." plus the skin id; for example, skin "abc" gives
            // "theme.skin.abc". A non-null result switches the bottom bar to buying, and null
            // keeps the apply bar.
            purchaseUi.buyInsteadOfApply("theme.skin.$skinId", state.badges)
        }
    val isBuiltInDark = skinId == "builtin-dark"
    // This is null while the list has not loaded or when the id is absent from it. If ids repeat,
    // the first match wins.
    val config = state.skinsList.firstOrNull { it.skinsId == skinId }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MyukoTheme.colorScheme.bgColorPage),
    ) {
        // Built-ins get a fixed title. Other skins use their config name, with a generic title
        // shown while config is null.
        val title =
            if (isBuiltIn) {
                if (isBuiltInDark) "默认深色" else "默认浅色"
            } else {
                config?.skinsName ?: "主题详情"
            }
        NavBar(title, onBack)

        // For a non-built-in skin with no config, a running load shows the spinner and a finished
        // load shows the missing message. Only the last branch renders details.
        if (!isBuiltIn && config == null && state.isLoading) {
            DetailLoading()
        } else if (!isBuiltIn && config == null) {
            DetailMissing()
        } else {
            // The non-null assertions on config in this branch hold, because reaching it needs
            // either a built-in id or a non-null config.
            val pages = if (isBuiltIn) builtInGalleryPages() else buildGalleryPages(config!!)
            // A null brand color comes from a built-in or an unparsable primaryColor. Every
            // consumer then falls back to the theme's brandColor.
            val brandColor = if (isBuiltIn) null else parseHexColor(config!!.primaryColor)
            // Only the exact string "dark" marks a dark skin; any other value, including an empty
            // one, is treated as light.
            val isDarkSkin =
                if (isBuiltIn) isBuiltInDark else config!!.supportedDarkMode == "dark"
            // The same "dark" test as isDarkSkin is used here, so the mode tag and the mockup
            // colors always agree.
            val modeLabel =
                if (isBuiltIn) {
                    if (isBuiltInDark) "深色" else "浅色"
                } else if (config!!.supportedDarkMode == "dark") {
                    "深色"
                } else {
                    "浅色"
                }
            // A built-in shows as in use only when no custom skin is active and its darkness
            // matches the rendered theme. For example, with currentSkinId null and the app dark,
            // "builtin-dark" is selected and "builtin-light" is not. A custom skin is in use when
            // its id equals currentSkinId.
            val selected =
                if (isBuiltIn) {
                    state.currentSkinId == null && isBuiltInDark == isDarkMode
                } else {
                    skinId == state.currentSkinId
                }

            // weight(1f) gives this area all the height left after the nav bar and the bottom bar,
            // and BoxWithConstraints exposes that height as maxHeight.
            BoxWithConstraints(modifier = Modifier.weight(1f)) {
                // 预览区高度取可用高度的 66%。
                val galleryHeight = maxHeight * 0.66f
                // For example, 600.dp of available height gives a 396.dp pager. The column
                // scrolls, so the info section below stays reachable on short screens.
                Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                ) {
                    // The skin's own mode is passed, not the app's theme, so a dark skin previews
                    // in dark mockups even while the app is light.
                    GalleryPager(pages, brandColor, isDarkSkin, galleryHeight)
                    Spacer(modifier = Modifier.height(MyukoTheme.paddings.large))
                    // Built-ins pass no version, unlockType 0 and price 0, so they fall into the
                    // free tag and show no price line.
                    ThemeInfoSection(
                        title =
                            if (isBuiltIn) {
                                if (isBuiltInDark) "默认深色" else "默认浅色"
                            } else {
                                config!!.skinsName
                            },
                        version = if (isBuiltIn) null else config!!.version,
                        modeLabel = modeLabel,
                        unlockType = if (isBuiltIn) 0 else config!!.unlockType,
                        coinPrice = if (isBuiltIn) 0L else config!!.coinPrice.toLong(),
                        brandColor = brandColor,
                    )
                    // The trailing spacer keeps the last info row clear of the bottom bar when
                    // scrolled to the end.
                    Spacer(modifier = Modifier.height(MyukoTheme.paddings.huge))
                }
            }

            // The buy bar appears only when a helper exists, a SKU needs buying and the skin is
            // not in use. A skin already in use gets the disabled in-use bar instead.
            if (purchaseUi != null && buySku != null && !selected) {
                // Busy and loading are separate here. busy reflects the helper as a whole, while
                // the spinner shows only while this SKU is processing. A null label from
                // benefitBuyButtonLabel becomes an empty string.
                DetailBottomBar(
                    selected = false,
                    busy = purchaseUi.busy,
                    processing = purchaseUi.isProcessing(buySku.skuId),
                    label =
                        benefitBuyButtonLabel(buySku, state.badges[buySku.skuId], purchaseUi.buyOn)
                            ?: "",
                    brandColor = brandColor,
                    onClick = { purchaseUi.onAction(BenefitPurchaseAction.RequestBuy(buySku)) },
                )
            } else {
                // In the apply path, both the disabled state and the spinner follow
                // state.isSwitching, because processing defaults to busy.
                DetailBottomBar(
                    selected = selected,
                    busy = state.isSwitching,
                    label = if (isBuiltIn) "应用" else applyButtonText(config!!),
                    brandColor = brandColor,
                    onClick = {
                        if (isBuiltIn) {
                            // Built-ins apply through ApplyDefaultTheme with their darkness, not
                            // through ApplySkin.
                            onAction(SkinStoreAction.ApplyDefaultTheme(isBuiltInDark))
                        } else {
                            // The rendered dark mode is sent with the id. Any confirmation the
                            // view model asks for returns through the ShowModeChangeConfirm effect
                            // handled by the screen.
                            onAction(SkinStoreAction.ApplySkin(skinId, isDarkMode))
                        }
                    },
                )
            }
        }
    }

    // This dialog sits outside the column and is composed on every pass. showModeChangeConfirm
    // alone controls its visibility, and modeChangeToDark alone chooses its message.
    ConfirmDialog(
        showModeChangeConfirm,
        if (modeChangeToDark) {
            "该皮肤为深色模式皮肤，应用后将切换至深色模式，是否继续？"
        } else {
            "该皮肤为浅色模式皮肤，应用后将切换至浅色模式，是否继续？"
        },
        onDismissModeChangeConfirm,
        onConfirmModeChange,
    )

    // The purchase confirmation dialog is composed whenever a helper exists; the helper decides
    // when it shows.
    if (purchaseUi != null) {
        BenefitPurchaseConfirmDialog(purchaseUi)
    }
}

/**
 * 底部主操作栏：全宽按钮，背景 bgColorContainer + 8.dp 阴影。
 * `selected` 时渲染「使用中」禁用按钮，否则渲染渐变主按钮。
 */
@Composable
private fun DetailBottomBar(
    selected: Boolean,
    busy: Boolean,
    label: String,
    brandColor: Color?,
    onClick: () -> Unit,
    /** 按钮上的 loading 态；默认跟随 [busy]。 */
    processing: Boolean = busy,
) {
    // A skin's parsed color replaces the theme brand color only as the gradient's start. The end
    // stop is always the theme's brandColorActive.
    val brand = brandColor ?: MyukoTheme.colorScheme.brandColor
    val brandActive = MyukoTheme.colorScheme.brandColorActive
    Surface(
        shadowElevation = 8.dp,
        color = MyukoTheme.colorScheme.bgColorContainer,
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = MyukoTheme.paddings.huge,
                        vertical = MyukoTheme.paddings.large,
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            // selected takes priority over busy: the in-use button ignores busy, label, processing
            // and onClick entirely.
            if (selected) {
                OutLineTextButton(
                    text = "使用中",
                    onClick = {},
                    // 全宽禁用态。
                    enabled = false,
                    modifier = Modifier.fillMaxWidth(),
                    shape = MyukoTheme.shapes.medium,
                )
            } else {
                // Disabling on busy blocks repeated taps while an apply or purchase is running;
                // processing controls the spinner separately.
                UniversalButton(
                    text = label,
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth(),
                    // busy 时置灰。
                    enabled = !busy,
                    isLoading = processing,
                    contentPadding = PaddingValues(vertical = MyukoTheme.paddings.mediumLarge),
                    shape = MyukoTheme.shapes.medium,
                    gradientBrush = Brush.horizontalGradient(listOf(brand, brandActive)),
                )
            }
        }
    }
}

/** 内容加载中态：居中 loading。 */
@Composable
private fun DetailLoading() {
    // The box fills the whole area, so the loader sits centered where the gallery would be.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        LoadingIndicatorRow(text = "")
    }
}

/** 缺失态（找不到对应皮肤）。 */
@Composable
private fun DetailMissing() {
    // Padding keeps the centered message off the screen edges when it wraps.
    Box(
        modifier = Modifier.fillMaxSize().padding(MyukoTheme.paddings.huge),
        contentAlignment = Alignment.Center,
    ) {
        SingleText(
            text = "主题信息暂不可用",
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * 横向分页预览区：渐变底 + 分页 + 指示点。
 * 远程图可点击，在全屏 Dialog 中查看，点击关闭。
 */
@Composable
private fun GalleryPager(
    pages: List<GalleryPage>,
    brandColor: Color?,
    isDark: Boolean,
    containerHeight: Dp,
) {
    // pageCount is a lambda, so the pager reads the current size of pages each time it needs it.
    val pagerState = rememberPagerState(pageCount = { pages.size })
    // 当前全屏查看的图片地址；null 表示未打开。
    var previewUrl by remember { mutableStateOf<String?>(null) }
    // 自上而下：brand 28% → brand 10% → 页面底色。
    val wrapBrush =
        Brush.verticalGradient(
            listOf(
                (
                    brandColor
                        ?: MyukoTheme.colorScheme.brandColor
                    ).copy(alpha = 0.28f),
                (
                    brandColor
                        ?: MyukoTheme.colorScheme.brandColor
                    ).copy(alpha = 0.1f),
                MyukoTheme.colorScheme.bgColorPage,
            ),
        )
    // 渐变色块 + 内置指示点。
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(wrapBrush)
                .padding(top = MyukoTheme.paddings.medium)
                .padding(bottom = MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentPadding leaves part of the neighboring pages visible at each side, and
        // pageSpacing keeps them apart.
        HorizontalPager(
            state = pagerState,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(containerHeight),
            contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.extraLarge),
            pageSpacing = MyukoTheme.paddings.mediumLarge,
        ) { index ->
            val page = pages[index]
            // Each page fills the pager height and is centered. For a 396.dp pager, the 0.4864865
            // ratio gives a page about 192.6.dp wide.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // 高度填满容器，宽按固定宽高比推出。
                val pageModifier =
                    Modifier
                        .fillMaxHeight()
                        .aspectRatio(
                            0.4864865f,
                        ).clip(MyukoTheme.shapes.mediumLarge)
                        .border(
                            width = 1.dp,
                            color =
                                MyukoTheme.colorScheme.componentStroke
                                    .copy(alpha = 0.6f),
                            shape = MyukoTheme.shapes.mediumLarge,
                        )
                // pageModifier clips and borders with the same shape, so both page kinds are cut
                // to the rounded outline the border draws.
                when (page) {
                    is GalleryPage.Remote ->
                        GalleryRemoteImage(
                            url = page.url,
                            // 点击全屏查看。
                            modifier = pageModifier.clickable { previewUrl = page.url },
                        )
                    is GalleryPage.Mockup ->
                        // 版式示意不可点击。
                        ScreenMockup(page.kind, isDark, brandColor, pageModifier)
                }
            }
        }

        // 多于一页时显示指示点，激活点用 brand 色。
        if (pages.size > 1) {
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.large))
            // currentIndex follows pagerState.currentPage, so the active dot moves as the user
            // swipes. Inactive dots use the average text color at 30% alpha.
            DotIndicator(
                count = pages.size,
                currentIndex = pagerState.currentPage,
                color = MyukoTheme.colorScheme.textAndIconColorAverage.copy(alpha = 0.3f),
                selectedColor = brandColor ?: MyukoTheme.colorScheme.brandColor,
                width = 7.dp,
                height = 7.dp,
            )
        }
    }

    // 全屏查看：暗幕 + Fit 图片，点击任意处关闭。
    previewUrl?.let { url ->
        Dialog(
            onDismissRequest = { previewUrl = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // usePlatformDefaultWidth = false lets this box fill the whole window. Any tap on it,
            // including on the image, clears previewUrl and closes the viewer, and
            // onDismissRequest does the same for a back press.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.92f))
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true,
                        ) { previewUrl = null },
                contentAlignment = Alignment.Center,
            ) {
                // 预览模式下不加载图片。
                if (!LocalInspectionMode.current) {
                    // ContentScale.Fit keeps the whole image visible, unlike the Crop used for the
                    // page thumbnails.
                    CoverAsyncImage(
                        url,
                        null,
                        modifier = Modifier.fillMaxWidth().padding(MyukoTheme.paddings.large),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }
}

/** 远程预览图：底色兜底 + CoverAsyncImage（Crop）；inspectionMode 下仅显示底色。 */
@Composable
private fun GalleryRemoteImage(
    url: String,
    modifier: Modifier = Modifier,
) {
    // The background sits behind the image, so it shows in any area the image does not cover.
    Box(
        modifier = modifier.background(MyukoTheme.colorScheme.bgColorSecondaryPage),
        contentAlignment = Alignment.Center,
    ) {
        // In inspection mode only a plain box is drawn and CoverAsyncImage is never called.
        if (LocalInspectionMode.current) {
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(MyukoTheme.colorScheme.bgColorSecondaryPage),
            )
        } else {
            CoverAsyncImage(
                url,
                null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** 主题信息区：色块 + 名称、标签行（模式 / 解锁方式 / 版本）、金币价格。 */
@Composable
private fun ThemeInfoSection(
    title: String,
    version: Int?,
    modeLabel: String,
    unlockType: Int,
    coinPrice: Long,
    brandColor: Color?,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = MyukoTheme.paddings.huge),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        ) {
            // The color dot appears only when a brand color parsed, so built-ins show just the
            // title.
            if (brandColor != null) {
                Box(
                    modifier =
                        Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(brandColor)
                            .border(1.dp, MyukoTheme.colorScheme.bgColorSecondaryPage, CircleShape),
                )
            }
            // weight with fill = false lets the title take only its own width, but shrink to the
            // space left beside the dot. Long names are then ellipsized instead of overflowing the
            // row.
            SingleText(
                text = title,
                modifier = Modifier.weight(1f, fill = false),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                style = MyukoTheme.typography.titleLarge,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        ) {
            InfoTag(
                modeLabel,
                MyukoTheme.colorScheme.textAndIconColorAverage,
                MyukoTheme.colorScheme.bgColorSecondaryPage,
            )
            // 解锁方式：1 金币，2 VIP，其余免费。
            when (unlockType) {
                1 ->
                    InfoTag(
                        "金币",
                        MyukoTheme.colorScheme.warningColor,
                        MyukoTheme.colorScheme.bgColorSecondaryPage,
                    )
                2 ->
                    InfoTag(
                        "VIP专享",
                        MyukoTheme.colorScheme.warningColor,
                        MyukoTheme.colorScheme.bgColorSecondaryPage,
                    )
                else ->
                    InfoTag(
                        "免费",
                        MyukoTheme.colorScheme.brandColor,
                        MyukoTheme.colorScheme.brandColorContainer,
                    )
            }
            // Built-ins pass null here, so their tag row holds only the mode and "免费" tags.
            if (version != null) {
                InfoTag(
                    "v$version",
                    MyukoTheme.colorScheme.textAndIconColorAverage,
                    MyukoTheme.colorScheme.bgColorSecondaryPage,
                )
            }
        }
        // The price line needs both a coin unlock and a positive price. For example, unlockType 1
        // with coinPrice 0 shows the coin tag but no price text.
        if (unlockType == 1 && coinPrice > 0L) {
            SingleText(
                text = "解锁需 $coinPrice 金币",
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
}

/** 信息 tag：圆角底色小胶囊。 */
@Composable
private fun InfoTag(
    text: String,
    color: Color,
    background: Color,
) {
    // The background is applied before the padding, so the rounded fill covers the padded area
    // around the text.
    SingleText(
        text = text,
        modifier =
            Modifier
                .background(background, MyukoTheme.shapes.extraSmall)
                .padding(
                    horizontal = MyukoTheme.paddings.small,
                    vertical = MyukoTheme.paddings.extraSmall,
                ),
        color = color,
        style = MyukoTheme.typography.labelLarge,
    )
}

/** 底栏按钮文案：金币解锁显示价格，VIP 专享，其余为「应用」。 */
private fun applyButtonText(config: SkinsConfig): String =
    when (config.unlockType) {
        // For example, coinPrice 100 gives "100金币解锁"; the number is printed as it is, without
        // grouping or formatting.
        1 -> "${config.coinPrice}金币解锁"
        2 -> "VIP专享"
        else -> "应用"
    }

/** 皮肤预览页：目前统一使用版式示意。 */
private fun buildGalleryPages(config: SkinsConfig): List<GalleryPage> = mockupGalleryPages()

/**
 * Built-ins use the same three mockup pages as custom skins.
 */
private fun builtInGalleryPages(): List<GalleryPage> = mockupGalleryPages()

/**
 * Each call returns a new list in a fixed order, so page 0 is the Home mockup and the indicator
 * shows three dots.
 */
private fun mockupGalleryPages(): List<GalleryPage> =
    listOf(
        GalleryPage.Mockup(MockupKind.Home),
        GalleryPage.Mockup(MockupKind.Detail),
        GalleryPage.Mockup(MockupKind.Me),
    )

/** 解析 `#RRGGBB` / `#AARRGGBB`；格式不符返回 null。 */
private fun parseHexColor(hex: String): Color? {
    // Surrounding whitespace and one leading "#" are removed, so "#12AB34" and " 12AB34 " both
    // become "12AB34".
    val value = hex.trim().removePrefix("#")
    return try {
        when (value.length) {
            // Six digits get a fully opaque alpha prefix, so "12AB34" becomes "FF12AB34" and is
            // read as ARGB. Eight digits are read as ARGB directly.
            6 -> Color(("FF" + value).toLong(16))
            8 -> Color(value.toLong(16))
            else -> null
        }
    } catch (e: NumberFormatException) {
        // Characters that are not hex, such as "GG", make toLong throw. The exception becomes
        // null, so callers fall back to the theme color.
        null
    }
}

// --- 版式示意：纯色块直画 ---

/**
 * Only accent depends on the skin; the other four colors are fixed per mode. Two skins with the
 * same mode therefore differ in the mockups only by accent.
 */
private fun mockPalette(
    isDark: Boolean,
    brandColor: Color?,
): MockPalette =
    if (isDark) {
        // 深色；accent 优先使用皮肤主色。
        MockPalette(
            bg = Color(0xFF17181C),
            bar = Color(0xFF23252B),
            block = Color(0xFF2B2E35),
            accent = brandColor ?: Color(0xFF5B8DEF),
            faint = Color(0xFF3A3D44),
        )
    } else {
        // 浅色；accent 优先使用皮肤主色。
        MockPalette(
            bg = Color(0xFFEEF1F6),
            bar = Color(0xFFFFFFFF),
            block = Color(0xFFD6DEEA),
            accent = brandColor ?: Color(0xFF3B7BF6),
            faint = Color(0xFFC3CCDA),
        )
    }

/** 底部 Tab 栏示意（4 个 tab：图标块 + 文字线）。 */
@Composable
private fun MockBottomNav(palette: MockPalette) {
    // SpaceBetween spreads the four tabs evenly across the padded width.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(palette.bar)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(4) { i ->
            val active = i == 0
            // 第一个 tab 为激活态（accent），其余为 faint。
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The icon square and the label line share one color, so each tab reads as wholly
                // active or wholly inactive.
                Box(
                    modifier =
                        Modifier
                            .size(9.dp)
                            .clip(MyukoTheme.shapes.extraSmall)
                            .background(if (active) palette.accent else palette.faint),
                )
                Box(
                    modifier =
                        Modifier
                            .width(12.dp)
                            .height(3.dp)
                            .clip(CircleShape)
                            .background(
                                if (active) palette.accent else palette.faint,
                            ),
                )
            }
        }
    }
}

/** 卡片示意（图块 + 两行文字线）。 */
@Composable
private fun MockPosterCard(
    palette: MockPalette,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier =
            modifier
                .clip(MyukoTheme.shapes.small)
                .background(palette.bar)
                .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // weight(1f) gives the image block whatever height is left after padding, spacing and the
        // two 5.dp lines. The card can then stretch to its grid cell's height.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(MyukoTheme.shapes.small)
                    .background(palette.block),
        )
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(0.85f)
                    .height(5.dp)
                    .clip(CircleShape)
                    .background(palette.faint),
        )
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(0.5f)
                    .height(5.dp)
                    .clip(CircleShape)
                    .background(palette.faint),
        )
    }
}

/** 状态栏示意：左侧占位段 + 右侧三个圆点。 */
@Composable
private fun MockStatusBar(palette: MockPalette) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier =
                Modifier
                    .width(24.dp)
                    .height(6.dp)
                    .clip(CircleShape)
                    .background(palette.faint),
        )
        // The weighted spacer takes all free width, which pushes the three dots to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(3) {
                Box(
                    modifier =
                        Modifier
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(palette.faint),
                )
            }
        }
    }
}

/** 单屏版式示意：状态栏 + 按 [kind] 绘制的内容区 + 底部 Tab 栏。 */
@Composable
private fun ScreenMockup(
    kind: MockupKind,
    isDark: Boolean,
    brandColor: Color?,
    modifier: Modifier = Modifier,
) {
    // The palette is plain data, rebuilt from isDark and brandColor on each composition.
    val palette = mockPalette(isDark, brandColor)
    Column(
        modifier = modifier.background(palette.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MockStatusBar(palette)
        // weight(1f) gives the content area all the height between the status bar and the bottom
        // nav. The weighted rows inside it then divide that height.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (kind) {
                MockupKind.Home -> {
                    // 搜索胶囊：accent 小圆点 + faint 条。
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(22.dp)
                                .clip(CircleShape)
                                .background(palette.bar)
                                .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Box(
                            modifier =
                                Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(palette.accent),
                        )
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth(0.6f)
                                    .height(6.dp)
                                    .clip(CircleShape)
                                    .background(palette.faint),
                        )
                    }
                    // The first chip is wider and uses accent, marking it as the active filter;
                    // the other three use faint.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            modifier =
                                Modifier
                                    .width(34.dp)
                                    .height(10.dp)
                                    .clip(CircleShape)
                                    .background(palette.accent),
                        )
                        repeat(3) {
                            Box(
                                modifier =
                                    Modifier
                                        .width(26.dp)
                                        .height(10.dp)
                                        .clip(CircleShape)
                                        .background(palette.faint),
                            )
                        }
                    }
                    // 2×2 卡片网格。
                    repeat(2) {
                        // Each of the two rows has weight 1, so they split the height left after
                        // the search pill and chips equally. Each card fills half of its row.
                        Row(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            repeat(2) {
                                MockPosterCard(
                                    palette,
                                    modifier = Modifier.weight(1f).fillMaxHeight(),
                                )
                            }
                        }
                    }
                }
                // The cover and the toolbar band share the remaining height in a 1.5 to 0.7 ratio.
                // For example, 220.dp of spare height gives 150.dp to the cover and 70.dp to the
                // band.
                MockupKind.Detail -> {
                    // 封面图块。
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .weight(1.5f)
                                .clip(MyukoTheme.shapes.small)
                                .background(palette.block),
                    )
                    // 标题条 + 元信息条。
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth(0.7f)
                                .height(11.dp)
                                .clip(CircleShape)
                                .background(palette.faint),
                    )
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth(0.4f)
                                .height(7.dp)
                                .clip(CircleShape)
                                .background(palette.faint),
                    )
                    // accent 按钮。
                    Row(
                        modifier =
                            Modifier
                                .width(74.dp)
                                .height(20.dp)
                                .clip(CircleShape)
                                .background(palette.accent)
                                .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        // The inner shapes use the bar color so they stand out against the accent
                        // fill of the button.
                        Box(
                            modifier =
                                Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(palette.bar),
                        )
                        Box(
                            modifier =
                                Modifier
                                    .width(28.dp)
                                    .height(5.dp)
                                    .clip(CircleShape)
                                    .background(palette.bar),
                        )
                    }
                    // 工具栏图块带。
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(0.7f),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        repeat(5) {
                            Box(
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .clip(MyukoTheme.shapes.small)
                                        .background(palette.bar),
                            )
                        }
                    }
                }
                MockupKind.Me -> {
                    // 个人信息卡（头像圆 + 两行文字线）。
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(MyukoTheme.shapes.small)
                                .background(palette.bar)
                                .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The avatar circle is the profile card's only accent element, so it
                        // carries the skin's color.
                        Box(
                            modifier =
                                Modifier
                                    .size(34.dp)
                                    .clip(CircleShape)
                                    .background(palette.accent),
                        )
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Box(
                                modifier =
                                    Modifier
                                        .width(72.dp)
                                        .height(9.dp)
                                        .clip(CircleShape)
                                        .background(palette.faint),
                            )
                            Box(
                                modifier =
                                    Modifier
                                        .width(48.dp)
                                        .height(7.dp)
                                        .clip(CircleShape)
                                        .background(palette.faint),
                            )
                        }
                    }
                    // 统计 3 栏。
                    Row(
                        modifier = Modifier.fillMaxWidth().height(38.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The three stat boxes split the width equally at a fixed 38.dp height, so
                        // they take no share of the weighted height.
                        repeat(3) {
                            Box(
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .clip(MyukoTheme.shapes.small)
                                        .background(palette.bar),
                            )
                        }
                    }
                    // 列表 3 行（小圆点 + 文字线）。
                    repeat(3) {
                        // Each of the three list rows has weight 1, so together they share the
                        // height left after the profile card and the stat row.
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .weight(1f)
                                    .clip(MyukoTheme.shapes.small)
                                    .background(palette.bar)
                                    .padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // List icons use accent at 60% alpha, lighter than the full-strength
                            // avatar above them.
                            Box(
                                modifier =
                                    Modifier
                                        .size(10.dp)
                                        .clip(CircleShape)
                                        .background(palette.accent.copy(alpha = 0.6f)),
                            )
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxWidth(0.5f)
                                        .height(6.dp)
                                        .clip(CircleShape)
                                        .background(palette.faint),
                            )
                        }
                    }
                }
            }
        }
        // Drawn after the weighted content column, the bottom nav always sits at the bottom edge
        // of the mockup.
        MockBottomNav(palette)
    }
}
