/*
 * Two independent memo kinds, keyed by slot code, each with read, write and per-slot clear.
 * clearAll is declared only beside the exemption memos.
 */
package com.yy.myuko.shared.domain.ad

/** 按广告位保存的会员免广备忘与停用备忘。 */
interface AdSlotVipExemptionStore {
    fun read(slotCode: String): AdSlotVipExemptionMemo?

    fun write(slotCode: String, memo: AdSlotVipExemptionMemo)

    fun clear(slotCode: String)

    fun clearAll()

    fun readDisabled(slotCode: String): AdSlotDisabledMemo?

    fun writeDisabled(slotCode: String, memo: AdSlotDisabledMemo)

    fun clearDisabled(slotCode: String)
}
