/*
 * Wires a view model to the composable content of the download-selection screen. State flows from
 * the model into the content, and user input flows back to model.invoke as DownloadSelectAction
 * values. One-off side effects are turned into toasts or into the navigation callbacks supplied by
 * the caller. A top-up purchase helper is built from the state's SKU list and reports its outcomes
 * back to the model as actions.
 */
package com.yy.myuko.shared.presentation.screen.download

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.system.LocalContext
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.presentation.component.exchange.VipUnlockTopupPurchase
import com.yy.myuko.shared.presentation.component.exchange.rememberVipUnlockTopupPurchase

// Screen entry: creates the view model, collects its state and side effects, and hands the
// top-up purchase flow and the state to the content.
@Composable
public fun DownloadSelectScreen(
    bookId: Long,
    onBack: () -> Unit,
    bookName: String = "",
    onNavigateToCacheList: () -> Unit = {},
    onNavigateToWelfare: () -> Unit = {},
    onNavigateToEpisode: (Int) -> Unit = {},
    toLogin: () -> Unit = {},
    onSheetDismiss: (() -> Unit)? = null,
    model: DownloadSelectViewModel = viewModel { DownloadSelectViewModel(bookId, bookName) }
) {
  val state by model.stateCollectAsStateWithLifecycle()

  val toaster: Toaster = LocalToaster.current

  val context: Context = LocalContext.current

  model.collectSideEffects { effect ->
    when (effect) {
      is DownloadSelectSideEffect.ShowToast -> toaster.show(context.getString(effect.messageRes))
      DownloadSelectSideEffect.NavigateBack -> onBack()
      DownloadSelectSideEffect.NavigateToCacheList -> onNavigateToCacheList()
      DownloadSelectSideEffect.NavigateToWelfare -> onNavigateToWelfare()
      DownloadSelectSideEffect.NavigateToLogin -> toLogin()
      is DownloadSelectSideEffect.NavigateToEpisode -> onNavigateToEpisode(effect.index)
    }
  }

  val downloadTopupSkus: List<BenefitSku> = state.downloadTopupSkus

  // Dismissing the quota-exhausted sheet sends two actions in this order: the dismiss first, then
  // NavigateToWelfare. remember(model) keeps the same lambda across recompositions until the model
  // changes.
  val onDismissSheet: () -> Unit = remember(model) {
    fun() {
      model.invoke(DownloadSelectAction.DismissQuotaExhaustedSheet)
      model.invoke(DownloadSelectAction.NavigateToWelfare)
    }
  }

  val onPrivilegeGranted: () -> Unit = remember(model) {
    fun() {
      model.invoke(DownloadSelectAction.PrivilegeGranted)
    }
  }

  // The helper is rebuilt from the latest SKU list on each recomposition where state changes.
  val purchase: VipUnlockTopupPurchase = rememberVipUnlockTopupPurchase(
      downloadTopupSkus,
      onDismissSheet,
      onPrivilegeGranted
  )

  val onAction: (DownloadSelectAction) -> Unit = remember(model) {
    fun(`it`: DownloadSelectAction) {
      model.invoke(`it`)
    }
  }

  // onSheetDismiss is passed through unchanged and is null by default.
  DownloadSelectScreenContent(state, onAction, purchase, onSheetDismiss)
}
