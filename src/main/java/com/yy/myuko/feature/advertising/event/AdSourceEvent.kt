/*
 * Models ad source load and bidding stages as a closed set of events, each carrying the AdInfo it
 * concerns.
 */
package com.yy.myuko.feature.advertising.event

import com.yy.myuko.feature.advertising.error.AdapterError
import com.yy.myuko.feature.advertising.model.AdInfo

sealed class AdSourceEvent {
    data class LoadStart(val adInfo: AdInfo) : AdSourceEvent()
    data class LoadSuccess(val adInfo: AdInfo) : AdSourceEvent()
    /**
     * Failure events also carry the AdapterError that describes the failure.
     */
    data class LoadFailed(val adInfo: AdInfo, val error: AdapterError) : AdSourceEvent()
    data class BiddingStart(val adInfo: AdInfo) : AdSourceEvent()
    data class BiddingSuccess(val adInfo: AdInfo) : AdSourceEvent()
    data class BiddingFailed(val adInfo: AdInfo, val error: AdapterError) : AdSourceEvent()
}
