/*
 * Identifies one lease by ad type and placement id.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import com.yy.myuko.feature.ad.facade.AdType

data class AdvertisingLeaseKey(val type: AdType, val placementId: String)
