package com.yy.myuko.feature.ad.adapter.advertising;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.Map;

/**
 * 携带 splash 专有数据的请求。
 */
@StabilityInferred(parameters = 0)
public final class AdvertisingSplashRequest implements AdvertisingPortRequest {
    /**
     * Splash-only data layered on the common placement, user and options fields: app title,
     * description and the auto-hide switch.
     */
    public final String getAppTitle() {
        throw null;
    }

    public final String getAppDescription() {
        throw null;
    }

    public final boolean getDisableAutoHide() {
        throw null;
    }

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
