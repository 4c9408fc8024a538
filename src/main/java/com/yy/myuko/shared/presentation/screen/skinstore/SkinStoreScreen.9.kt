package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalDarkMode
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.presentation.membership.component.rememberCurrentMembership

sealed interface SkinStoreAction {
    data class SelectStrip(val tab: LibraryTabKey) : SkinStoreAction
    data class SelectCategory(val category: SkinCategory) : SkinStoreAction
    data object RetryLoadSkins : SkinStoreAction
    data object RefreshFromRemote : SkinStoreAction
    data class ConfirmApplySkin(val skinsId: String) : SkinStoreAction
    data class RequestApplySkin(val skinsId: String) : SkinStoreAction
    data object ScrollToCurrentSkinOnEntry : SkinStoreAction
}

/**
 * False when the catalog is empty or no skin carries this product id.
 */
fun isAppSkinPurchase(effect: BenefitPurchaseEffect.Succeeded) =
    catalogSkins.any { it.benefitProductId == effect.productId }

@Composable
fun SkinStoreScreen(
    onBack: () -> Unit,
    onOpenDetail: (skinsId: String) -> Unit,
    onPrimaryAction: () -> Unit = {},
    onBenefitAction: () -> Unit = {},
    onApplyAction: () -> Unit = {},
    model: SkinStoreViewModel = viewModel { SkinStoreViewModel() },
) {
    val state by model.stateCollectAsStateWithLifecycle()

    val toaster = LocalToaster.current

    val darkModeState = LocalDarkMode.current

    val actualDarkMode = LocalActualDarkMode.current

    val isActualDark = actualDarkMode == ActualDarkMode.Dark

    // The collector below is started once per model, so it reads the system theme through this
    // updated state; a plain value would stay fixed at the first composition's theme.
    val systemIsDark by rememberUpdatedState(isSystemInDarkTheme())

    // ---- 暗色模式变化确认弹窗状态 ----
    var modeChangeConfirmSkinsId by remember { mutableStateOf<String?>(null) }

    // Only read while modeChangeConfirmSkinsId is non-null.
    var modeChangeConfirmIsDark by remember { mutableStateOf(false) }

    // 副作用收集（Toast + 打开暗色确认弹窗）
    LaunchedEffect(model) {
        model.sideEffects.collect { effect ->
            when (effect) {
                is SkinStoreSideEffect.ShowToast -> toaster(effect.message)

                is SkinStoreSideEffect.OpenDarkVariantConfirm -> {
                    // A later effect overwrites any still-pending dialog target; only the newest
                    // one is kept.
                    modeChangeConfirmSkinsId = effect.skinsId
                    modeChangeConfirmIsDark = effect.isDark
                }

                is SkinStoreSideEffect.ModeChangeFailed -> {
                    // A failed mode change re-opens the confirm dialog only when the target
                    // differs from the current system theme; if they already match, nothing is
                    // shown.
                    if (effect.targetDark != systemIsDark) {
                        modeChangeConfirmSkinsId = effect.skinsId
                        modeChangeConfirmIsDark = effect.targetDark
                    }
                }

                is SkinStoreSideEffect.ReapplyCurrentSkin -> {
                    modeChangeConfirmSkinsId = effect.skinsId
                    modeChangeConfirmIsDark = effect.targetDark
                }
            }
        }
    }

    // 每次进入本页时重新从远端拉取最新状态
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Runs on every resume, including returning from the detail screen, not just first entry.
        model.dispatchAction(SkinStoreAction.RefreshFromRemote)
    }

    val benefitPurchaseUi = rememberBenefitPurchaseUi(
        onBenefitAction = onBenefitAction,
        onBenefitPurchaseSucceeded = { effect ->
            /* 皮肤商品购买成功 → 重新拉取皮肤目录 */
            if (isAppSkinPurchase(effect)) {
                model.dispatchAction(SkinStoreAction.RetryLoadSkins)
            }
        },
        showToast = true,
    )

    val isMember = rememberCurrentMembership(true) is CurrentMembership.Active

    SkinStoreScreenContent(
        state = state,
        wallpaperIsDark = isActualDark,
        modeChangeConfirmSkinsId = modeChangeConfirmSkinsId,
        modeChangeConfirmIsDark = modeChangeConfirmIsDark,
        dispatchAction = model.dispatchAction,
        onBack = onBack,
        onOpenDetail = onOpenDetail,
        onDismissModeChangeConfirm = { modeChangeConfirmSkinsId = null },
        onConfirmModeChange = {
            modeChangeConfirmSkinsId?.let { skinsId ->
                modeChangeConfirmSkinsId = null
                // The id is cleared before dispatching so the dialog closes even if applying
                // fails; a confirm with no pending id does nothing.
                model.dispatchAction(SkinStoreAction.ConfirmApplySkin(skinsId))
            }
        },
        onPrimaryAction = onPrimaryAction,
        benefitPurchaseUi = benefitPurchaseUi,
        isMember = isMember,
        onApplyAction = onApplyAction,
    )
}
