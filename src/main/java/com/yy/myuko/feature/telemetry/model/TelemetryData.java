/*
 * Empty marker interface; LogData implements it so logs count as telemetry.
 */
package com.yy.myuko.feature.telemetry.model;

public interface TelemetryData {
}
