package com.yy.myuko.component.koin

import co.touchlab.kermit.Logger
import org.koin.core.Koin

/**
 * What an extender sees in each phase: the started [koin], the collected [properties] and a
 * boot [logger].
 */
class KoinBootContext(
    val koin: Koin,
    val properties: KoinProperties,
    val logger: Logger = Logger.withTag("KoinBoot"),
)
