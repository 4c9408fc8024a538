package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.NavBar

@Composable
fun SkinStoreScreenContent(
    state: SkinStoreState,
    isVip: Boolean,
    pendingSkinId: String?,
    isDarkSkin: Boolean,
    onAction: (SkinStoreAction) -> Unit,
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onDismissModeChangeConfirm: () -> Unit,
    onConfirmModeChange: () -> Unit,
    onDismiss: () -> Unit = {},
    benefitPurchaseUi: BenefitPurchaseUi? = null,
    benefitDarkEnabled: Boolean = false,
    onOpenBenefitCenter: () -> Unit = {},
) {
    // The tab index survives recreation. Only the fallback layout below reads or changes it.
    var selectedTab by rememberSaveable { mutableStateOf(0) }

    // benefitCenterOn takes precedence. mineOnly shows the mine-only body only while the benefit
    // center is off.
    if (state.mineOnly && !state.benefitCenterOn) {
        BenefitMineOnlyBody(
            state = state,
            isVip = isVip,
            onAction = onAction,
            onBack = onBack,
            benefitPurchaseUi = benefitPurchaseUi,
            onOpenBenefitCenter = onOpenBenefitCenter,
        )
    } else if (state.benefitCenterOn) {
        // 各 Tab 内仅主题/字体注入权益购买条
        BenefitStoreBody(
            state = state,
            isVip = isVip,
            onAction = onAction,
            onBack = onBack,
            title = { Text("会员商城") },
            recommendContent = {
                RecommendTabContent(
                    state = state,
                    isVip = isVip,
                    onAction = onAction,
                    onOpenDetail = onOpenDetail,
                    onTabChange = { tab ->
                        // 1 跳到主题分类（无目标时退回卡片），3 交给 onDismiss，其余跳到卡片
                        when (tab) {
                            1 -> recommendThemesTarget(state.shop)?.let { (c, s) -> onAction(SkinStoreAction.SelectCategory(c, s)) }
                                ?: onAction(SkinStoreAction.SelectCategory("cards"))
                            3 -> onDismiss()
                            else -> onAction(SkinStoreAction.SelectCategory("cards"))
                        }
                    },
                    false,
                )
            },
            themesContent = {
                ThemesTabContent(state, isVip, onAction, onOpenDetail, benefitPurchaseUi)
            },
            fontContent = {
                FontTabContent(
                    onSelectFont = { onAction(SkinStoreAction.SelectFont(it)) },
                    purchaseForFont = benefitPurchaseUi,
                    fontBadges = state.badges,
                    onDismiss,
                    benefitDarkEnabled = benefitDarkEnabled,
                )
            },
            benefitPurchaseUi,
            benefitDarkEnabled,
            onDismiss,
            onOpenBenefitCenter,
        )
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MyukoTheme.colorScheme.bgColorPage),
        ) {
            NavBar(title = "权益商城", onBack = onBack)
            SkinStoreTabRow(selectedTab = selectedTab, onTabSelected = { selectedTab = it })

            when {
                // While loading, the nav bar and tab row stay visible and only the tab body is
                // replaced.
                state.isLoading -> SkinStoreSkeleton()
                else -> {
                    // Indices 0 to 3 match the tab row. Any other value renders no body.
                    when (selectedTab) {
                        0 -> RecommendTabContent(
                            state = state,
                            isVip = isVip,
                            onAction = onAction,
                            onOpenDetail = onOpenDetail,
                            onTabChange = { selectedTab = it },
                        )
                        1 -> ThemesTabContent(state, isVip, onAction, onOpenDetail)
                        2 -> FontTabContent()
                        3 -> VipTabContent(state, isVip, onAction, onOpenDetail, onDismiss)
                    }
                }
            }
        }
    }

    // This is drawn after every branch, so a pending skin shows this prompt over any layout. The
    // text follows isDarkSkin, not the pending skin id.
    ConfirmDialog(
            visible = pendingSkinId != null,
        message = if (isDarkSkin) {
            "该皮肤为深色模式皮肤，应用后将切换至深色模式，是否继续？"
        } else {
            "该皮肤为浅色模式皮肤，应用后将切换至浅色模式，是否继续？"
        },
        onDismiss = onDismissModeChangeConfirm,
        onConfirm = onConfirmModeChange,
    )

    // This is shown over any layout whenever purchase state is present, whichever branch rendered
    // the body.
    benefitPurchaseUi?.let { dialogState ->
        BenefitPurchaseConfirmDialog(state = dialogState)
    }
}
