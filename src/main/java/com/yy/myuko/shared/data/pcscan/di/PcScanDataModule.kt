/*
 * Registers Koin singletons binding the PC scan and phone confirm APIs to Rdic implementations,
 * plus a PhoneConfirmSwitch; every argument uses getOrNull, so a missing definition is passed as
 * null rather than failing resolution.
 */
package com.yy.myuko.shared.data.pcscan.di

import com.yy.myuko.shared.data.pcscan.api.DraftRdicPcScanApi
import com.yy.myuko.shared.data.pcscan.api.PcScanApi
import com.yy.myuko.shared.data.phoneconfirm.PhoneConfirmSwitch
import com.yy.myuko.shared.data.phoneconfirm.api.PhoneConfirmApi
import com.yy.myuko.shared.data.phoneconfirm.api.RdicPhoneConfirmApi
import org.koin.dsl.module

/**
 * 电脑扫码认领 DATA 层绑定。
 */
val PcScanDataModule = module {
    single<PcScanApi> { DraftRdicPcScanApi(getOrNull(), getOrNull()) }
    single<PhoneConfirmApi> { RdicPhoneConfirmApi(getOrNull(), getOrNull()) }
    single { PhoneConfirmSwitch(getOrNull()) }
}
