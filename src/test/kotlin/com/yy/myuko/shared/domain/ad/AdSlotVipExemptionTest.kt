/*
 * Tests how an ad slot's skip decisions are keyed and stored. adSlotVipExemptionKeyOf builds a key
 * only from an active, unexpired membership, a non-null second argument and a user id.
 * AdSlotVipExemption stores server answers in an AdSlotVipExemptionStore, here two in-memory maps,
 * and answers exemptReason. Its key and clock are lambdas, so a test can change the member or the
 * time between calls.
 */
package com.yy.myuko.shared.domain.ad

import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.MemberCapabilities
import com.yy.myuko.shared.domain.membership.model.MemberColorPalette
import com.yy.myuko.shared.domain.membership.model.MemberColorTokens
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import kotlin.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AdSlotVipExemptionTest {
    /**
     * Every colour field is blank; only the level id of gold matters for the key.
     */
    private val tokens = MemberColorTokens("", "", "", "", "", "", "", emptyList(), emptyList(), emptyList())
    private val gold = MembershipLevel(
        levelId = "gold", name = "Gold", badgeText = "G", rank = 2, isFree = false, enabled = true,
        colors = MemberColorPalette(tokens, tokens),
        capabilities = MemberCapabilities(false, "", emptyList(), false, 0, 0, 0, false, false),
        benefits = emptyList(),
    )

    /**
     * VIP memos and disabled-slot memos are kept in separate maps; clearAll empties only the VIP
     * memos.
     */
    private class MemoryStore : AdSlotVipExemptionStore {
        val memos = mutableMapOf<String, AdSlotVipExemptionMemo>()
        val disabled = mutableMapOf<String, AdSlotDisabledMemo>()
        override fun read(slotCode: String) = memos[slotCode]
        override fun write(slotCode: String, memo: AdSlotVipExemptionMemo) { memos[slotCode] = memo }
        override fun clear(slotCode: String) { memos.remove(slotCode) }
        override fun clearAll() = memos.clear()
        override fun readDisabled(slotCode: String) = disabled[slotCode]
        override fun writeDisabled(slotCode: String, memo: AdSlotDisabledMemo) { disabled[slotCode] = memo }
        override fun clearDisabled(slotCode: String) { disabled.remove(slotCode) }
    }

    @Test
    fun aKeyNeedsAnActiveUnexpiredMembershipAKnownConfigAndAnAccount() {
        val active = CurrentMembership.Active(gold, Instant.fromEpochMilliseconds(2_000), emptyList())
        // Expiry 2_000 is after now 1_000, so a key is built from level "gold", 7 and "u1".
        assertEquals(AdSlotVipExemptionKey("gold", 7, "u1"), adSlotVipExemptionKeyOf(active, 7, 1_000, "u1"))
        assertNull(adSlotVipExemptionKeyOf(CurrentMembership.None, 7, 1_000, "u1"))
        // At now equal to the expiry, 2_000, the membership already counts as expired.
        assertNull(adSlotVipExemptionKeyOf(active, 7, 2_000, "u1"))
        assertNull(adSlotVipExemptionKeyOf(active, null, 1_000, "u1"))
        assertNull(adSlotVipExemptionKeyOf(active, 7, 1_000, null))
    }

    @Test
    fun aVipAdFreeAnswerSkipsTheSlotForThatMemberUntilTheMemoAges() {
        var now = 10_000L
        var key: AdSlotVipExemptionKey? = AdSlotVipExemptionKey("gold", 7, "u1")
        val store = MemoryStore()
        // The key and the time come from vars read on each call, and 5_000 is the fixed value from
        // the third lambda.
        val exemption = AdSlotVipExemption(store, { key }, { 5_000L }, nowEpochMs = { now })
        // A "vipAdFree" refusal is stored as a memo for the current member's key.
        exemption.onServerAnswer(AdSlot.HomeBanner.code, ok = false, denyReason = "vipAdFree")
        assertEquals("vipAdFree", exemption.exemptReason(AdSlot.HomeBanner))
        // Another member, or an old memo, asks the server again.
        key = AdSlotVipExemptionKey("gold", 7, "u2")
        // The memo does not match user u2's key.
        assertNull(exemption.exemptReason(AdSlot.HomeBanner))
        key = AdSlotVipExemptionKey("gold", 7, "u1")
        // Back to u1 at 16_000, 6_000 ms after the memo: it no longer applies.
        now += 6_000
        assertNull(exemption.exemptReason(AdSlot.HomeBanner))
    }

    @Test
    fun aSwitchedOffSlotIsRememberedButTaskRewardNeverSkips() {
        val store = MemoryStore()
        // There is no member key at all, yet the disabled answer below is still remembered.
        val exemption = AdSlotVipExemption(store, { null }, { 0L }, nowEpochMs = { 1_000L })
        // "DISABLED" comes back as "disabled", so the reason matches regardless of case.
        exemption.onServerAnswer(AdSlot.PlayerPause.code, ok = false, denyReason = "DISABLED")
        assertEquals("disabled", exemption.exemptReason(AdSlot.PlayerPause))
        // A later ok answer clears the disabled memo.
        exemption.onServerAnswer(AdSlot.PlayerPause.code, ok = true, denyReason = "")
        assertNull(exemption.exemptReason(AdSlot.PlayerPause))
        // TaskReward is never reported as skipped, even when the server says it is disabled.
        exemption.onServerAnswer(AdSlot.TaskReward.code, ok = false, denyReason = "disabled")
        assertNull(exemption.exemptReason(AdSlot.TaskReward))
    }
}
