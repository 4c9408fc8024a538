package com.yy.myuko.business.hotplug.core

import com.yy.myuko.feature.zhuquedownload.GarlenexClient

/** A download engine client for one hot-update download. */
fun createGarlenexClient(): GarlenexClient = GarlenexClient()
