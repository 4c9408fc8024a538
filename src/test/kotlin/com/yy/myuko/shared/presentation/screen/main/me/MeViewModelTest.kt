package com.yy.myuko.shared.presentation.screen.main.me

import backend.BackendServer
import com.yy.myuko.core.coroutines.OnceSlot
import com.yy.myuko.core.ui.foundation.overlay.OnceOverlay
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.data.auth.AuthRepositoryImpl
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.api.UserAuthApi
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.rawCacheOwnerKeyProvider
import com.yy.myuko.shared.data.favorite.FavoriteRepositoryImpl
import com.yy.myuko.shared.data.favorite.api.FavoriteApi
import com.yy.myuko.shared.data.notification.NotificationRepositoryImpl
import com.yy.myuko.shared.data.notification.api.NotificationApi
import com.yy.myuko.shared.data.profile.ProfileRepositoryImpl
import com.yy.myuko.shared.data.profile.api.ProfileApi
import com.yy.myuko.shared.data.profile.local.ProfileSettings
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.auth.model.RememberedCredential
import com.yy.myuko.shared.domain.auth.usecase.GetUserStatusUseCase
import com.yy.myuko.shared.domain.favorite.usecase.GetFavoriteListUseCase
import com.yy.myuko.shared.domain.membership.MembershipEntitlementChangeBus
import com.yy.myuko.shared.domain.membership.usecase.ObserveMembershipEntitlementChangesUseCase
import com.yy.myuko.shared.domain.notification.usecase.GetUnreadCountUseCase
import com.yy.myuko.shared.domain.profile.ProfileRepository
import com.yy.myuko.shared.domain.profile.usecase.GetUserProfileUseCase
import com.yy.myuko.shared.presentation.screen.bindingemail.BindEmailOverlay
import com.yy.myuko.shared.presentation.screen.bindingemail.BindEmailPromptRequest
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.bind
import org.koin.dsl.module

/** The Me page's bind-email prompt and its profile against the backend stand-in (an account with no email). */
@OptIn(ExperimentalCoroutinesApi::class)
class MeViewModelTest {
    private val server = BackendServer()
    private val invoker = StandInClient.inProcess(server)
    private lateinit var token: String

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val login = StandInClient.loginInProcess(server, "gus01")
        val userId = login["userId"]!!.jsonPrimitive.content
        token = login["accessToken"]!!.jsonPrimitive.content
        val factory = StandInClient.newStoreSettings()
        val settings = AuthSettings(factory, null)
        val session = AuthSessionManager(settings).also { it.onLoggedIn(userId, token, null, null, null) }
        val credentials = object : RememberedCredentialStore {
            override fun read(): RememberedCredential? = null
            override fun readPassword(account: String): String? = null
            override fun save(account: String, password: String) = Unit
            override fun clearPassword() = Unit
        }
        startKoin {
            modules(
                module {
                    single { AuthRepositoryImpl(UserAuthApi(invoker, session), session, settings, credentials, { null }) } bind AuthRepository::class
                    single<ProfileRepository> { ProfileRepositoryImpl(ProfileApi(invoker, session), ProfileSettings(factory), { userId }, { false }) }
                    single { GetUserProfileUseCase(get()) }
                    single { GetUserStatusUseCase(get()) }
                    single { BindEmailOverlay(get(), get(), AppSettings(factory), get()) }
                    single { ObserveMembershipEntitlementChangesUseCase(MembershipEntitlementChangeBus()) }
                    single { GetFavoriteListUseCase(FavoriteRepositoryImpl(FavoriteApi(invoker, session), RawResponseCache(factory, "fav"), rawCacheOwnerKeyProvider(session)), get(), null) }
                    single { GetUnreadCountUseCase(NotificationRepositoryImpl(NotificationApi(invoker, session), RawResponseCache(factory, "n"), { null })) }
                },
            )
        }
    }

    @After
    fun tearDown() {
        stopKoin()
        Dispatchers.resetMain()
    }

    private fun bindOverApi(email: String) {
        val code = Regex("\\d{6}").find(server.answer("auth.sendCode", """{"email":"$email","scene":"bindEmail"}""", "Bearer $token").second)!!.value
        server.answer("auth.bindEmail", """{"email":"$email","code":"$code"}""", "Bearer $token")
    }

    @Test
    fun bindingFromTheRowClearsThePromptAndBringsTheEmail() = runBlocking {
        val vm = MeViewModel()
        @Suppress("UNCHECKED_CAST")
        val slot = OnceOverlay::class.java.getDeclaredField("slot").apply { isAccessible = true }.get(vm.bindEmailOverlay) as OnceSlot<BindEmailPromptRequest>
        withTimeout(5_000) { vm.state.first { it.showBindEmailBtn && it.userId.isNotEmpty() } }
        withTimeout(5_000) { slot.current.first { it != null } }
        vm.bindEmailOverlay.hide() // the automatic prompt of the first load
        vm.showBindEmailDialog()
        bindOverApi("gus@qq.com")
        // The dialog's success hands back to the callback the row gave.
        slot.current.value!!.onSuccess()
        val after = withTimeout(5_000) { vm.state.first { !it.showBindEmailBtn && it.userEmail.isNotEmpty() } }
        assertEquals("gus@qq.com", after.userEmail)
    }

    @Test
    fun comingBackToThePageReloadsTheProfile() = runBlocking {
        val vm = MeViewModel()
        withTimeout(5_000) { vm.state.first { it.userId.isNotEmpty() } }
        bindOverApi("gus@outlook.com")
        vm.refreshOnResume()
        assertEquals("gus@outlook.com", withTimeout(5_000) { vm.state.first { it.userEmail.isNotEmpty() } }.userEmail)
    }
}
