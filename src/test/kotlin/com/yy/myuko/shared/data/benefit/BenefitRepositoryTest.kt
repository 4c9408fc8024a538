/*
 * Exercises the skin shop through BenefitRepositoryImpl over BenefitApi against an in-process
 * BackendServer, from catalog refresh through a coin purchase to ownership. The repository reports
 * op gates into gates through opGuard's callback, treats s1 as built in, and runs with the center
 * and coin-purchase switches on. The test logs in and refreshes, tries to buy without coins,
 * redeems a coin card, then buys and repeats the same order key.
 */
package com.yy.myuko.shared.data.benefit

import arrow.core.getOrElse
import backend.BackendServer
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.RdicOpSupport
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.shared.data.account.accountOwnerKeyProvider
import com.yy.myuko.shared.data.benefit.api.BenefitApi
import com.yy.myuko.shared.domain.benefit.BenefitOpGates
import com.yy.myuko.shared.domain.benefit.BenefitOrderStatus
import com.yy.myuko.shared.domain.benefit.BenefitSwitches
import com.yy.myuko.shared.presentation.screen.skinstore.skinStoreEntryShownNow
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The skin shop through BenefitRepositoryImpl and BenefitApi against the backend stand-in: skins cost coins. */
class BenefitRepositoryTest {
    private val invoker = StandInClient.overHttp(server)
    private val session = StandInClient.session()
    /**
     * Set only by the BenefitOpGuard callback, so it stays null until the guard reports gates.
     */
    private var gates: BenefitOpGates? = null
    private val repository = BenefitRepositoryImpl(
        remote = BenefitApi(invoker, session),
        scope = CoroutineScope(Dispatchers.Default),
        accountOwnerKeyProvider = accountOwnerKeyProvider(session),
        builtInSkinIds = { setOf("s1") },
        benefitCenterSwitch = MutableStateFlow(BenefitSwitches(center = true, coinPurchase = true)),
        opGuard = BenefitOpGuard(RdicOpSupport(invoker)::check) { gates = it },
        updateCatalogUsable = {},
        dailyCheckInEvents = null,
    )

    private suspend fun login(account: String) = StandInClient.login(invoker, session, account)

    /**
     * Adds coins by redeeming a card straight through the semantic invoker, outside the
     * repository; a failure throws.
     */
    private suspend fun redeemCoins() {
        invoker.invokeSemantic("card.redeem", """{"cardKey":"COIN-100-AAAA"}""", JsonObject.serializer(), session).getOrElse { error("$it") }
    }

    @Test
    fun aSkinIsBoughtWithCoinsOncePerOrderKeyAndThenOwned() = runBlocking {
        login("benefit-buyer")
        repository.refresh().getOrElse { error("$it") }
        // After the refresh, buying is allowed but activation is not.
        assertEquals(BenefitOpGates(buyable = true, activatable = false), gates)
        // The shop shows what the app does not hide (app skins are hidden): the Me page's store tile needs it.
        assertTrue(skinStoreEntryShownNow(repository))
        val sku = repository.catalog.value!!.skus.first { it.benefitKey == "theme.skin.s2" }
        // s1 counts as owned without a purchase because builtInSkinIds lists it.
        assertTrue(repository.gate.hasBenefit("theme.skin.s1"))
        assertFalse(repository.gate.hasBenefit("theme.skin.s2"))
        // Without coins the server refuses, and the skin stays unowned.
        assertEquals(400, (repository.buy(sku.skuId, "o-0").leftOrNull() as DomainError.Network.Http).code)
        assertFalse(repository.orderStatus("o-0").getOrElse { error("$it") }.found)
        redeemCoins()
        val bought = repository.buy(sku.skuId, "o-1").getOrElse { error("$it") }
        assertEquals(BenefitOrderStatus.SUCCESS, bought.status)
        // Buying again with order key o-1 is reported as a duplicate, and the order status stays
        // SUCCESS.
        assertTrue(repository.buy(sku.skuId, "o-1").getOrElse { error("$it") }.duplicate)
        assertTrue(repository.gate.hasBenefit("theme.skin.s2"))
        assertEquals(BenefitOrderStatus.SUCCESS, repository.orderStatus("o-1").getOrElse { error("$it") }.status)
    }

    companion object {
        /**
         * The server is built eagerly, started once before the tests and shared by all of them.
         */
        private val server = BackendServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
