package com.yy.myuko.feature.advertising

/** The device location handed to the ad SDK's privacy controller. */
typealias Location = android.location.Location
