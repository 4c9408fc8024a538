package com.yy.myuko.feature.riskcollector.capability

/** Outcome of one capability task; travels to the server as its constant name. */
enum class CapabilityTaskStatus { SUCCESS, FAILED, TIMEOUT, SKIPPED }

/** The kind of network probe a capability plugin asks for. */
enum class ProbeMethod { DNS, TCP, HTTP }
