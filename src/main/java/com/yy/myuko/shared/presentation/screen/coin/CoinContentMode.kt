package com.yy.myuko.shared.presentation.screen.coin

/** 明细区当前显示的内容。 */
enum class CoinContentMode { Loading, Error, Empty, List }
