package com.yy.myuko.shared.domain.pcscan.model

/** PC 扫码场景。 */
enum class PcScanScene { Login, Unlock, AdUnlock, CoinExchange }
