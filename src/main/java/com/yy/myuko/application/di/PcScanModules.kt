package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.pcscan.di.PcScanDataModule
import com.yy.myuko.shared.domain.pcscan.di.PcScanDomainModule

/**
 * PC 扫码登录模块注册（[PcScanDomainModule] domain + [PcScanDataModule] data）。
 */
val PcScanModules: KoinBootDSL.() -> Unit = {
    modules(PcScanDomainModule, PcScanDataModule)
}
