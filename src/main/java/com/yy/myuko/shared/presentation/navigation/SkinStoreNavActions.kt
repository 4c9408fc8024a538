package com.yy.myuko.shared.presentation.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.shared.presentation.screen.skinstore.SkinStoreViewModel

/** Back from the skin store. */
internal fun skinStoreBackAction(navigator: MyukoNavigator): () -> Unit = { navigator.navigateUp() }

/** A skin of the store: opens its detail. */
internal fun skinStoreItemClickAction(navigator: MyukoNavigator): (String) -> Unit =
    { skinsId -> navigator.navigate(SkinDetailRouter(skinsId)) }

/** The store's VIP entries (VIP tab, exchange sheet): to the member center. */
internal fun skinStoreVipAction(navigator: MyukoNavigator): () -> Unit = { navigator.navigate(MemberCenterRouter) }

/** Short of coins in a purchase: to welfare, where coins are earned. */
internal fun skinStoreWelfareAction(navigator: MyukoNavigator): () -> Unit = { navigator.navigate(WelfareRouter) }

/** The benefit store's membership entries: to the member center. */
internal fun skinStoreMembershipAction(navigator: MyukoNavigator): () -> Unit = { navigator.navigate(MemberCenterRouter) }

/** Creates the store's view model on the tab and sub tab the route names. */
internal fun skinStoreInitializer(router: SkinStoreRouter): CreationExtras.() -> SkinStoreViewModel =
    { SkinStoreViewModel(router.tab, router.subTab) }
