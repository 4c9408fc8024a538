/*
 * Log-entry kind of TelemetryData whose getters expose a message, a Kermit Severity, an attribute
 * map, exception details, the TelemetryContext and a rendered log string.
 */
package com.yy.myuko.feature.telemetry.model;

import co.touchlab.kermit.Severity;

import com.yy.myuko.feature.telemetry.context.TelemetryContext;

import java.util.Map;

public final class LogData implements TelemetryData {
    public final Map<String, Object> getAttributes() {
        throw null;
    }

    public TelemetryContext getContext() {
        throw null;
    }

    public final ExceptionInfo getException() {
        throw null;
    }

    public final String getMessage() {
        throw null;
    }

    public final Severity getSeverity() {
        throw null;
    }

    public final String toLogString() {
        throw null;
    }
}
