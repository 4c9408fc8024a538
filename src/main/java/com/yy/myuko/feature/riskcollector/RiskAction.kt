package com.yy.myuko.feature.riskcollector

/** What the risk server tells the client to do after a report. */
enum class RiskAction { ALLOW, CHALLENGE, BLOCK }
