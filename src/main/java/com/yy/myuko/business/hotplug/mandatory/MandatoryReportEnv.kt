package com.yy.myuko.business.hotplug.mandatory

/** The environment a mandatory-update failure report carries; null when it cannot be read. */
fun interface MandatoryReportEnv {
    fun fields(): MandatoryReportEnvFields?
}
