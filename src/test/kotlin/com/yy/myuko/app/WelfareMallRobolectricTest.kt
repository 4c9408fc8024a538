package com.yy.myuko.app

import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import com.yy.myuko.shared.domain.benefit.BenefitSwitches
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The 福利 tab's 商城 against the backend stand-in: 权益商城 while the store entry is on, the coin exchange (a guest's login prompt) once the benefit centre is off. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyukoApplication::class, qualifiers = "w360dp-h640dp")
class WelfareMallRobolectricTest {
    private val app = AppScreen()

    @After
    fun stopGraph() {
        app.close()
        org.koin.core.context.stopKoin()
        BenefitCenterSwitch.update(BenefitSwitches.noConfig)
    }

    @Test
    fun theMallOpensTheStoreOnlyWhileTheStoreEntryIsOn() {
        app.toHome()
        app.tap("福利")
        app.tap("商城")
        app.await("权益商城")
        app.host.pressBack()
        // A server that turns the centre off: the same button opens the coin exchange, which asks a guest to log in.
        BenefitCenterSwitch.update(BenefitCenterSwitch.rawSwitches.value.copy(center = false))
        app.tap("商城")
        app.await("登录后即可兑换会员")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = AppStartRobolectricTest.backend()
    }
}
