package com.yy.myuko.shared.data.behavior.risk.di

import com.yy.myuko.shared.data.behavior.risk.IntegrityRiskEnvProbe
import com.yy.myuko.shared.data.behavior.risk.RiskEnvProbe
import org.koin.core.module.Module
import org.koin.dsl.module

/** The Android risk environment probe, read from the integrity inspector. */
val riskEnvProbePlatformModule: Module = module {
    single<RiskEnvProbe> { IntegrityRiskEnvProbe(get()) }
}
