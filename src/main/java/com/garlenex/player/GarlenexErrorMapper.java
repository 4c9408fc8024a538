/*
 * Converts backend failure codes into GarlenexError values through two independent switches: one
 * for IjkMediaPlayer's (what, extra) pair and one for a Media3 error code with an optional
 * message. The mapper keeps no state, so the two methods can be called in any order. Most branches
 * build a new error object, but the NetworkUnreachable, DrmTokenInvalid and DrmDeviceLimitExceeded
 * branches return their shared INSTANCE objects.
 */
package com.garlenex.player;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 把不同后端的错误码映射到统一 [GarlenexError]。
 *
 * 未识别码一律返回 [GarlenexError.Unknown]，不抛异常。
 */
@StabilityInferred(parameters = 1)
public final class GarlenexErrorMapper {
    public static final GarlenexErrorMapper INSTANCE = new GarlenexErrorMapper();

    private GarlenexErrorMapper() {}

    /**
     * 把 IjkMediaPlayer 的 `(what, extra)` 映射到 [GarlenexError]。
     *
     * 未识别的 `what` 一律返回 [GarlenexError.Unknown] 携带原始码。
     */
    public final GarlenexError fromIjk(int what, int extra) {
        // Only what selects the branch; extra is read only by the HTTP branch, and the text
        // branches embed what, so 200 yields "无效数据 (IJK: 200)".
        switch (what) {
            case 100:
                // A non-positive extra falls back to 500: extra 404 gives HttpError(404), while
                // extra 0 or -5 gives HttpError(500).
                return new GarlenexError.HttpError(extra > 0 ? extra : 500);
            case 200:
                return new GarlenexError.UnsupportedFormat("无效数据 (IJK: " + what + ")");
            case 700:
                return new GarlenexError.NetworkTimeout("网络超时 (IJK: " + what + ")");
            case 701:
                return GarlenexError.NetworkUnreachable.INSTANCE;
            case 800:
                return new GarlenexError.DecoderInitFailed("准备失败 (IJK: " + what + ")");
            case 900:
                return new GarlenexError.DecodeFailed("解码失败 (IJK: " + what + ")");
            // Both 701 and -10000 collapse into the same NetworkUnreachable object, so callers
            // cannot tell them apart afterwards.
            case -10_000:
                return GarlenexError.NetworkUnreachable.INSTANCE;
            default:
                return new GarlenexError.Unknown(what);
        }
    }

    /**
     * 把 Media3 [androidx.media3.common.PlaybackException.getErrorCode] 映射到
     * [GarlenexError]；未识别码一律 [GarlenexError.Unknown]。
     */
    public final GarlenexError fromMedia3(int errorCode, String message) {
        // Every message-carrying branch replaces a null message with fixed fallback text, so these
        // errors never carry null from here.
        switch (errorCode) {
            case 2001:
                return GarlenexError.NetworkUnreachable.INSTANCE;
            case 2002:
                return new GarlenexError.NetworkTimeout(message == null ? "Media3 timeout" : message);
            case 2004:
                return new GarlenexError.HttpError(0);
            case 2005:
                return new GarlenexError.HttpError(404);
            case 4003:
                return new GarlenexError.DecodeFailed(message == null ? "decode failed" : message);
            case 4001:
            case 4002:
                return new GarlenexError.DecoderInitFailed(message == null ? "decoder init failed" : message);
            case 2008:
                return new GarlenexError.ManifestParseFailed(message == null ? "unknown" : message);
            case 6001:
                return GarlenexError.DrmTokenInvalid.INSTANCE;
            case 6007:
                return GarlenexError.DrmDeviceLimitExceeded.INSTANCE;
            case 4005:
                return new GarlenexError.UnsupportedFormat(message == null ? "unsupported format" : message);
            default:
                return new GarlenexError.Unknown(errorCode);
        }
    }
}
