/*
 * Calls the device-manage handlers and reducers directly on a ChangeableState, with no running
 * state machine. Applying the returned ChangedState to the starting state gives the next
 * DeviceManageState. The cases cover confirming a delete, filtering the primary verify code, and
 * confirming or cancelling a change of primary device.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.device.model.LoginDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceManageReducersTest {
    /**
     * Derives the device id, the "d"-prefixed value and the name from id. Only the primary flag
     * varies; every other field is fixed.
     */
    private fun device(id: String, primary: Boolean = false) =
        LoginDevice(id, "d$id", "name$id", "model", "android", "14", primary, false, true, 0L)

    @Suppress("UNCHECKED_CAST")
    private fun DeviceManageState.apply(change: ChangedState<DeviceManageState>) = change.reduce(this) as DeviceManageState

    @Test
    fun confirmDeleteRemovesDeviceAndKeepsItsPlaceUnlessBusy() = runBlocking {
        val a = device("1"); val b = device("2"); val c = device("3")
        val state = DeviceManageState(isLoading = false, devices = listOf(a, b, c))
        // Deleting b from [a, b, c] leaves [a, c]. b is kept as pending at index 1, its old
        // position, and isOperating turns on.
        val after = state.apply(ConfirmDeleteHandler()(ChangeableState(state), DeviceManageAction.ConfirmDelete(b)))
        assertEquals(listOf(a, c), after.devices)
        assertSame(b, after.pendingDeleteDevice)
        assertEquals(1, after.pendingDeleteIndex)
        assertTrue(after.isOperating)
        // A second delete while the first runs changes nothing.
        assertSame(after, after.apply(ConfirmDeleteHandler()(ChangeableState(after), DeviceManageAction.ConfirmDelete(a))))
    }

    @Test
    fun verifyCodeKeepsAtMostSixDigits() {
        val state = DeviceManageState()
        // Only digits are kept from "12a3-4567", giving 1234567, and the first six are retained:
        // "123456".
        val after = state.apply(
            primaryVerifyCodeChangedReducer(ChangeableState(state), DeviceManageAction.PrimaryVerifyCodeChanged("12a3-4567")),
        )
        assertEquals("123456", after.primaryVerifyCode)
    }

    @Test
    fun changePrimaryConfirmOpensEmailGateAndCancelClosesDialog() = runBlocking {
        val asked = DeviceManageState(showChangePrimaryConfirm = true, primaryEmail = "a@b.c")
        val confirmed = asked.apply(ConfirmChangePrimary()(ChangeableState(asked), DeviceManageAction.ConfirmChangePrimary))
        assertFalse(confirmed.showChangePrimaryConfirm)
        assertTrue(confirmed.pendingEmailGate)
        // Cancelling from the same starting state closes the dialog and also clears primaryEmail
        // to null.
        val cancelled = asked.apply(cancelChangePrimaryReducer(ChangeableState(asked), DeviceManageAction.CancelChangePrimary))
        assertFalse(cancelled.showChangePrimaryConfirm)
        assertEquals(null, cancelled.primaryEmail)
    }
}
