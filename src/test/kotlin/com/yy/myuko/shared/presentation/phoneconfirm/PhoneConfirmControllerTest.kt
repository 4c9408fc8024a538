/*
 * Checks `PhoneConfirmController`, which polls pending confirm requests while its switch is on. It
 * shows one as a dialog, sends the chosen number and then toasts the result. `FakeApi` always
 * returns the same pending list and records each answer. The last test checks how
 * `phoneConfirmInfoLines` cleans the device fields.
 */
package com.yy.myuko.shared.presentation.phoneconfirm

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.phoneconfirm.api.PhoneConfirmAnswer
import com.yy.myuko.shared.data.phoneconfirm.api.PhoneConfirmAnswerApiData
import com.yy.myuko.shared.data.phoneconfirm.api.PhoneConfirmApi
import com.yy.myuko.shared.domain.phoneconfirm.model.PhoneConfirmRequest
import com.yy.myuko.shared.domain.phoneconfirm.model.PhoneConfirmType
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class PhoneConfirmControllerTest {
    /**
     * Request "r1", a login confirm offering the numbers 12, 34 and 56.
     */
    private val login = PhoneConfirmRequest("r1", PhoneConfirmType.Login, "PC", "本机", null, null, null, listOf(12, 34, 56))

    /**
     * The pending list never changes, so a request stays pending after it has been answered.
     */
    private class FakeApi(val list: List<PhoneConfirmRequest>, val success: Boolean) : PhoneConfirmApi {
        val answers = mutableListOf<PhoneConfirmAnswer>()
        override suspend fun pending(): Either<DomainError, List<PhoneConfirmRequest>> = Either.Right(list)
        override suspend fun answer(answer: PhoneConfirmAnswer): Either<DomainError, PhoneConfirmAnswerApiData> {
            answers += answer
            // A failed answer carries a server message; a successful one has an empty message.
            return Either.Right(PhoneConfirmAnswerApiData(success = success, message = if (success) "" else "数字不正确"))
        }
    }

    /**
     * Only the switch is varied; the user is always logged in and no task reward is withheld.
     */
    private fun controller(api: PhoneConfirmApi, enabled: Boolean = true) = PhoneConfirmController(
        coldLaunchAvailable = { enabled },
        isLoggedIn = { true },
        api = api,
        handler = { "unused" },
        taskRewardWithheld = { false },
    )

    @Test
    fun pendingLoginIsShownAndAnsweredWithTheChosenNumber() = runTest {
        val api = FakeApi(listOf(login), success = true)
        val c = controller(api)
        // Polls with a single true value.
        val run = launch { c.run(flowOf(true)) }
        // Runs the first poll, which shows the pending login.
        runCurrent()
        assertEquals(login, c.state.value.dialog)
        c.chooseNumber(34)
        // The choice is sent as an accept with 34.
        assertEquals(listOf(PhoneConfirmAnswer("r1", accept = true, choice = 34)), api.answers)
        assertNull(c.state.value.dialog)
        assertEquals("已确认登录", c.toasts.first())
        // The answered request is not shown again by the next poll.
        advanceTimeBy(6_000)
        assertNull(c.state.value.dialog)
        run.cancel()
    }

    @Test
    fun nothingIsPolledWhileTheSwitchIsOff() = runTest {
        // `coldLaunchAvailable` is false.
        val c = controller(FakeApi(listOf(login), success = true), enabled = false)
        val run = launch { c.run(flowOf(true)) }
        runCurrent()
        assertNull(c.state.value.dialog)
        run.cancel()
    }

    @Test
    fun infoLinesAreCleanedAndDropMissingFields() {
        // The device name holds a right-to-left override (U+202E) and a newline; the region is
        // only spaces.
        val request = login.copy(deviceName = "My\u202EPC\nbox", ipRegion = "  ")
        // The override is removed, the newline becomes a space and the blank region gives no line;
        // the null fake device line adds none either.
        assertEquals(listOf("设备：MyPC box"), phoneConfirmInfoLines(request, fakeDeviceLine = null))
    }
}
