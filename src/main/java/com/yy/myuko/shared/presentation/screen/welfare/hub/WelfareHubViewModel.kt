/*
 * Drives the welfare hub screen in MVI style. State is first seeded from a per-account cached
 * snapshot, and the hub is fetched on creation and again on every Load action. Click and
 * promo-code actions go into a claim that allows only one request at a time; promo-code activities
 * first go through dialog state. Both the fetch and the claim capture the snapshot owner before
 * launching, drop their results if the owner has changed by the time they finish, and otherwise
 * write the resulting list back to the snapshot. The snapshot is released when the view model is
 * cleared.
 */
package com.yy.myuko.shared.presentation.screen.welfare.hub

import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.welfare.usecase.ClaimActivityUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWelfareHubUseCase
import com.yy.myuko.shared.presentation.toast.toToastMessage
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class WelfareHubViewModel(
    private val snapshot: AccountSnapshot<WelfareHubSnap> = AccountSnapshot(
        "welfareHub",
        WelfareHubSnap.serializer(),
    ),
) : AbsMviViewModel<WelfareHubState, Any, WelfareHubEffect>(), KoinComponent {
    private val getWelfareHubUseCase: GetWelfareHubUseCase by inject()
    private val claimActivityUseCase: ClaimActivityUseCase by inject()

    /**
     * When a cached snapshot exists, the screen starts with isLoading false and the cached list,
     * so content shows at once while the fetch started in init refreshes it; otherwise the default
     * state is used.
     */
    override val initialState: WelfareHubState = run {
        val cached = snapshot.peek()
        if (cached != null) {
            WelfareHubState(
                isLoading = false,
                activities = cached.activities.map { it.toDomain() },
                totalActivities = cached.totalActivities,
            )
        } else {
            WelfareHubState()
        }
    }

    init {
        // This only launches a coroutine, so calling it before the handlers below are registered
        // does not lose any action.
        loadData()
        actionHandlers[WelfareHubAction.Load::class] = { _: WelfareHubAction.Load ->
            loadData()
        }
        actionHandlers[WelfareHubAction.ClickActivity::class] = { action: WelfareHubAction.ClickActivity ->
            val act = action.activity
            if (act.isPromoCodeActivity) {
                // Promo-code activities open the code dialog instead of claiming directly.
                updateState { copy(promoCodeDialogActivity = act) }
            } else {
                claimActivity(act.id, null)
            }
        }
        actionHandlers[WelfareHubAction.ShowPromoCodeDialog::class] = { action: WelfareHubAction.ShowPromoCodeDialog ->
            updateState { copy(promoCodeDialogActivity = action.activity) }
        }
        actionHandlers[WelfareHubAction.DismissPromoCodeDialog::class] = { _: WelfareHubAction.DismissPromoCodeDialog ->
            updateState { copy(promoCodeDialogActivity = null) }
        }
        // The dialog closes before claiming, even when claimActivity then returns early because
        // another claim is still in flight.
        actionHandlers[WelfareHubAction.SubmitPromoCode::class] = { action: WelfareHubAction.SubmitPromoCode ->
            updateState { copy(promoCodeDialogActivity = null) }
            claimActivity(action.activityId, action.code)
        }
    }

    private fun claimActivity(activityId: String, promoCode: String?) {
        // Allows one claim at a time: the id is set synchronously before the launch, so a second
        // tap arriving during a claim sees a non-null id and is ignored.
        if (state.value.claimingActivityId != null) return
        updateState { copy(claimingActivityId = activityId) }
        // Captured at call time so the callbacks can tell whether the account changed while the
        // request was running.
        val owner = snapshot.currentOwner()
        backgroundScope.launch {
            claimActivityUseCase(activityId, promoCode).fold(
                ifLeft = { error ->
                    if (snapshot.currentOwner() != owner) {
                        // The flag is still cleared on an owner change, with no toast, so later
                        // claims are not blocked by the guard above.
                        updateState { copy(claimingActivityId = null) }
                        return@fold
                    }
                    poseEffect(WelfareHubEffect.ShowMessage(error.toToastMessage("WelfareHub")))
                    updateState { copy(claimingActivityId = null) }
                },
                ifRight = { result ->
                    if (snapshot.currentOwner() != owner) {
                        updateState { copy(claimingActivityId = null) }
                        return@fold
                    }
                    poseEffect(WelfareHubEffect.ClaimSuccess(result.message))
                    // Optimistically mark the claimed activity locally.
                    updateState {
                        // For example, remainingQuota 1 and claimCount 2 become 0 and 3; a quota
                        // already at 0 stays 0 because of coerceAtLeast.
                        copy(
                            activities = activities.map {
                                if (it.id == activityId) {
                                    it.copy(
                                        remainingQuota = (it.remainingQuota - 1).coerceAtLeast(0),
                                        claimed = true,
                                        claimCount = it.claimCount + 1,
                                    )
                                } else {
                                    it
                                }
                            },
                            claimingActivityId = null,
                        )
                    }
                    saveSnapshot(owner)
                },
            )
        }
    }

    private fun loadData() {
        val owner = snapshot.currentOwner()
        backgroundScope.launch {
            getWelfareHubUseCase().fold(
                ifLeft = { error ->
                    if (snapshot.currentOwner() != owner) return@fold
                    // The first load can fail before the page collects effects (a guest fails at once).
                    withTimeoutOrNull(3_000) { awaitSubscription() }
                    poseEffect(WelfareHubEffect.ShowMessage(error.toToastMessage("WelfareHub")))
                    updateState { copy(isLoading = false) }
                },
                ifRight = { hub ->
                    if (snapshot.currentOwner() != owner) return@fold
                    // Merge by id rather than replacing the current list.
                    updateState {
                        // totalActivities is replaced outright with the server value, while the
                        // list is merged.
                        copy(
                            isLoading = false,
                            activities = mergeById(activities, hub.activities) { it.id },
                            totalActivities = hub.totalActivities,
                        )
                    }
                    saveSnapshot(owner)
                },
            )
        }
    }

    /**
     * Stores under the passed owner rather than the current one, so results stay attached to the
     * account that started the request.
     */
    private fun saveSnapshot(owner: String?) {
        val hub = state.value
        snapshot.submitFor(owner, value = welfareHubSnapOf(hub.activities, hub.totalActivities))
    }

    override fun onCleared() {
        // The snapshot is released before the base class clears.
        snapshot.release()
        super.onCleared()
    }
}
