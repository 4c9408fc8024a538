package com.yy.myuko.shared.presentation.screen.agreement

import backend.BackendServer
import com.yy.myuko.shared.data.base.api.AgreementApi
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The agreement page's text: fetched without a login, each page keeps only its own document. */
class AgreementLoadTest {
    private val server = BackendServer()
    private val invoker = StandInClient.inProcess(server)

    @Test
    fun eachPageShowsOnlyItsDocument() = runBlocking {
        val data = AgreementApi(invoker, null).getAgreement().getOrNull()!!
        val privacy = agreementBodyOf(data.privacyPolicy, privacy = true)!!
        val user = agreementBodyOf(data.userAgreement, privacy = false)!!
        assertTrue(privacy.paragraphs.isNotEmpty() && user.paragraphs.isNotEmpty())
        assertTrue(privacy.paragraphs.none { it.startsWith("#") })

        // One text holding both documents: the other one's section is skipped, stray entities dropped.
        val both = "intro\n# user_agreement\nA1\n&amp;\n# privacy_policy\nB1\n\nB2"
        assertEquals(listOf("intro", "B1", "B2"), agreementBodyOf(both, privacy = true)!!.paragraphs)
        assertEquals(listOf("intro", "A1"), agreementBodyOf(both, privacy = false)!!.paragraphs)
        assertNull(agreementBodyOf("# privacy_policy\n\n", privacy = true))
    }
}
