/*
 * Exercises two small request paths over FakeInvoker. ChallengeRepositoryImpl turns a captcha
 * verify answer into a token or an HTTP-style error. CardRedeemApi maps error answers into
 * CardRedeemError values. The card API is given an AuthSessionManager built on in-memory settings
 * and marked logged in with an expiry of Long.MAX_VALUE.
 */
package com.yy.myuko.shared.data.challenge

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.cardredeem.api.CardRedeemApi
import com.yy.myuko.shared.data.cardredeem.error.CardRedeemError
import com.yy.myuko.shared.data.challenge.api.ChallengeApi
import com.yy.myuko.shared.data.search.FakeInvoker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Properties

class ChallengeRepositoryImplTest {
    @Test
    fun aPassedSliderGivesItsTokenAndAFailedOneIsRefused() = runBlocking {
        val pass = FakeInvoker(mapOf("captcha.verify" to RdicResponse(200, """{"passed":true,"token":"t1"}""")))
        assertEquals(Either.Right("t1"), ChallengeRepositoryImpl(ChallengeApi(pass)).verifyCaptcha("c", "k", 120))
        // The slider offset goes out as the x field of the request body.
        assertTrue(pass.calls.single().second!!.contains("\"x\":120"))
        val fail = FakeInvoker(mapOf("captcha.verify" to RdicResponse(200, """{"passed":false}""")))
        // A passed=false answer arrives with status 200 but still comes back as Left, with
        // DomainError.Network.Http code 403.
        assertEquals(403, ((ChallengeRepositoryImpl(ChallengeApi(fail)).verifyCaptcha("c", "k", 3) as Either.Left).value as DomainError.Network.Http).code)
    }

    /**
     * A per-name map of in-memory stores, so AuthSettings reads back what it writes during the
     * test.
     */
    private val factory = object : Settings.Factory {
        private val stores = HashMap<String, PropertiesSettings>()
        override fun create(name: String?): Settings = stores.getOrPut(name.orEmpty()) { PropertiesSettings(Properties()) }
    }
    private val session = AuthSessionManager(AuthSettings(factory, null)).apply { onLoggedIn("1", "a", "r", Long.MAX_VALUE, null) }

    @Test
    fun cardRedeemTurnsRateLimitsAndServerTextIntoItsOwnErrors() = runBlocking {
        val limited = FakeInvoker(mapOf("card.redeem" to RdicResponse(429, """{"code":429,"message":"slow"}""")))
        // Status 429 maps to RateLimitError; the server's message "slow" is not carried into the
        // error.
        assertEquals(CardRedeemError.RateLimitError(), (CardRedeemApi(limited, session).redeem("key", null) as Either.Left).value)
        val used = FakeInvoker(mapOf("card.info" to RdicResponse(400, """{"code":4002,"message":"已被使用"}""")))
        // Code 4002 comes back as Unknown carrying the server's message text unchanged.
        assertEquals(CardRedeemError.Unknown("已被使用"), (CardRedeemApi(used, session).queryInfo("key", null) as Either.Left).value)
    }
}
