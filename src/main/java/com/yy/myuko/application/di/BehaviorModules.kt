package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.behavior.di.BehaviorDataModule
import com.yy.myuko.shared.data.behavior.risk.di.riskEnvProbePlatformModule
import com.yy.myuko.shared.data.decoy.di.DecoyDataModule
import com.yy.myuko.shared.data.diag.di.diagDataModule
import com.yy.myuko.shared.data.prefetch.di.PrefetchDataModule

/**
 * 行为 Koin 模块：按 行为数据层 -> 风控环境探测平台模块 -> decoy -> diag -> prefetch 的顺序
 * 注入到 [KoinBootDSL.modules]。
 */
public val BehaviorModules: KoinBootDSL.() -> Unit = {
    modules(BehaviorDataModule, riskEnvProbePlatformModule, DecoyDataModule, diagDataModule, PrefetchDataModule)
}
