package com.yy.myuko.feature.ad.adapter.advertising;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.Map;

/**
 * Unlike the splash request, this adds nothing beyond the placement, user and options fields.
 */
@StabilityInferred(parameters = 0)
public final class AdvertisingInterstitialRequest implements AdvertisingPortRequest {
    @Override
    public String getPlacementId() {
        throw null;
    }

    @Override
    public String getUserId() {
        throw null;
    }

    @Override
    public Map<String, AdvertisingValue> getOptions() {
        throw null;
    }
}
