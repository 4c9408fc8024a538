/*
 * Drives ScanLoginConfirmViewModel for scan code code1 with stubbed confirm and reject lambdas. It
 * collects the view model's one-shot side effects, reads its dialog state, and checks how
 * DomainError codes map to PcScanError.
 */
package com.yy.myuko.shared.presentation.screen.scan

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.pcscan.error.PcScanError
import com.yy.myuko.shared.domain.pcscan.error.toPcScanError
import com.yy.myuko.shared.domain.pcscan.model.PcScanScene
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class ScanLoginConfirmViewModelTest {
    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    /**
     * The scan codes passed to rejectDetached, in call order.
     */
    private val detached = mutableListOf<String>()

    /**
     * rejectLogin always succeeds; only the confirm lambda changes from test to test.
     */
    private fun model(confirm: suspend (String) -> Either<PcScanError, Unit>) = ScanLoginConfirmViewModel(
        scanCode = "code1",
        confirmLogin = confirm,
        rejectLogin = { Either.Right(Unit) },
        rejectDetached = { detached += it },
    )

    /**
     * Starts collecting on an unconfined dispatcher before act runs, so effects that act emits at
     * once are caught. take(count) ends the collection, and the 1 second timeout fails the test if
     * fewer effects arrive.
     */
    private fun effectsOf(vm: ScanLoginConfirmViewModel, count: Int, act: () -> Unit): List<ScanLoginConfirmEffect> = runBlocking {
        val effects = mutableListOf<ScanLoginConfirmEffect>()
        val job = launch(Dispatchers.Unconfined) { effects += vm.sideEffects.take(count).toList() }
        act()
        withTimeout(1_000) { job.join() }
        effects
    }

    @Test
    fun confirmedLoginToastsAndLeaves() {
        val vm = model { Either.Right(Unit) }
        assertEquals(
            listOf(ScanLoginConfirmEffect.ShowToast(confirmSuccessText(PcScanScene.Login), success = true), ScanLoginConfirmEffect.ExitToMe),
            effectsOf(vm, 2) { vm.onConfirmClick() },
        )
    }

    @Test
    fun networkFailureOffersRetryAndLeavingRejectsOnce() {
        var calls = 0
        // Confirm fails with Network on every call and counts how often it runs.
        val vm = model { calls++; Either.Left(PcScanError.Network) }
        vm.onConfirmClick()
        assertEquals(ScanLoginConfirmDialog.NetworkFailure(ScanLoginSubmit.Confirm), vm.state.value.dialog)
        // Retry resubmits the confirm the dialog recorded, so the confirm lambda runs a second
        // time.
        vm.onDialogRetry()
        assertEquals(2, calls)
        assertEquals(listOf(ScanLoginConfirmEffect.BackToScan), effectsOf(vm, 1) { vm.onDialogDismiss() })
        // Leaving after the dismiss rejects the code exactly once, through rejectDetached rather
        // than rejectLogin.
        vm.onBack()
        assertEquals(listOf("code1"), detached)
    }

    @Test
    fun serviceCodesMapToScanErrors() {
        // 410 maps to Expired and 409 to ScannedByOther. Another code keeps its number and message
        // in SceneRefused, and a timeout counts as a network failure.
        assertEquals(PcScanError.Expired, DomainError.Network.Http(410).toPcScanError())
        assertEquals(PcScanError.ScannedByOther, DomainError.Network.Http(409).toPcScanError())
        assertEquals(PcScanError.SceneRefused(4022, "x"), DomainError.Network.Http(4022, "x").toPcScanError())
        assertEquals(PcScanError.Network, DomainError.Network.Timeout().toPcScanError())
    }
}
