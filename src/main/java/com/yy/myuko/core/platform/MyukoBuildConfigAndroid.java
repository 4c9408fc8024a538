/*
 * Holds fixed build settings for the Android build in one shared instance that implements
 * MyukoBuildConfig. Each getter returns a constant set when the class loads: the profile, version
 * name, probe-build flag or the properties map. The key lookup and the debug check are not
 * answered here; they delegate to the interface's default methods, so their results depend on
 * those defaults and on what this class's getters return. No state changes after class loading, so
 * callers can read it from any thread without ordering concerns.
 */
package com.yy.myuko.core.platform;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class MyukoBuildConfigAndroid implements MyukoBuildConfig {
    /**
     * Hardcoded to false, so getRealProbeBuild always reports false for this build.
     */
    private static final boolean realProbeBuild = false;
    /**
     * The only instance, since the constructor is private; callers reach every setting through
     * this field.
     */
    public static final MyukoBuildConfigAndroid INSTANCE = new MyukoBuildConfigAndroid();
    /**
     * Returned as-is by getVersionName; it is a plain string, so callers that compare versions
     * must parse it themselves.
     */
    private static final String versionName = "1.0.17";
    /**
     * Hardcoded to the Prod profile, so getProfile never yields any other value in this build.
     */
    private static final MyukoProfile profile = MyukoProfile.Prod;
    /**
     * Built with Kotlin's mapOf, which gives a read-only map that keeps the insertion order of the
     * pairs. Every value is a string, including numbers and booleans such as "2", "30000" or
     * "true", so readers must parse them. A key that is absent has no entry and no default in this
     * map. If a key were repeated, the later pair would win.
     */
    private static final Map<String, String> properties = MapsKt.mapOf(TuplesKt.to("addressing.appId", "YOUR_ADDRESSING_APP_ID"), TuplesKt.to("addressing.initConfigB64", "eyJib290c3RyYXBfbm9kZXMiOlt7InByb3RvY29sIjoiaHR0cCIsImlwIjoiMTAxLjMyLjY1LjExMSIsInBvcnQiOjgwODB9LHsicHJvdG9jb2wiOiJodHRwIiwiaXAiOiI0My4xNjIuQcVnRpA5KEEnVqFxanEsNllcZXG8MZjtdQCkfT8nv7poOdMupOPoDhbbhZIaQgQ8Fy5kRiCiBEs3QcGaQqXvNkNdeyUgPwrjAXW4VOqbwXPdlZ0pr1ebTbU4K1DjVHHsyHD5WzHtRA1sBv15FY8eWAPxEGYno2E2Qmb7BFEsgHz1OrGwl0HnZ37dZrhbvZCeUavrkOCbOhR4Tw3lMgHeUwCbMxH6NRUgSxHtilCrIoo3DMO7MDxpiUSwgC9as3wiYyB3K7UvOTUgeVU8RbLtTwL9Fo4dRLuxUCD7UdvnqP5tmHA5CQX9Q12lbsYpma27u9DegHN9TcKncVDhSvmqEhewUNCqViKzUmH1KnVvIDBrJoFxkfDrHba2HZC6GAjqoVSmdX2pn3ahVmZ5FJHdJPYukZS0CmJjRxE6Zb7sWvXjAmGkTcjoxM1sgQD6MMZ3ZT5xksVqtj32m8KleRA1EzRbzMYmUzosXlbjKBSqPUWqGgF3Gx8fKkZbFKKhw4J8Aav8EWF4uBd4JxPvl9HmI03pHxxcpAI8oZTpGsfiQoejNLLoVEn4LoA8MY56GlKrNjGlcsMzJunrHCW3AIsutPDfhM0aw7ckEqY5G8LtHICksQR7BxAtKpS2EX4xJxDsERkrENFma2K9Ypd1SBOnsEb2PjBit4KjG37jBlqsbSPcZikceYSpKqS9Xg1oORXdMXO0Rpc0CzyfoS7plIB9WPT1NO2fYKFzeKfwmV5rO9N0FhjqY14gKTlbDmB9jGEmQSBJcQKQH7CIvZRDKYktU9IvfOUzqIZbYJGRKyU5p5WBPTpyYl9HTJLyBhLnm05tWT5xWDG5DwueSR3lUR5QGShIWoDSGWNMOBGBD5BATN3nAR1bVP2OOGkYuyyHM9QMB9vUn2bZNNeUUjFYSItvvaTMkiPHeMJPJ39DveP6YzWfa2TmKPpCf9sGmczyYDL9QFtBSYOlHK0YHbuPJTJONSDnKUEDB2ExQ24YwvCkoTIpvLEVWplFPbNPTzkPQLH4HEDAGFVEOQRNn3NAHRCmn48RRXSFsmL6ZQ2FnbOxLFkXaX04FOfDQUatSlxjow5nMSGHYDe9RFjXsR8OqBAFWrN9C6qWEbJpZcVLUF5YCZjSu1aGJvydF01iFM7meIMmVIBWyNWjzHyaPVVARGA6I0YgHGFSsF7LEPIPjO4EBHdIECPHQhdhnForel0MEHgUGetygYeqcs4IRN0NQV1Cq17XBCOZE9Z7Oz7QhXK8Ybuqx0mzIPM5P4qeAShhOXv7EVPMTHLoS033CDJTZPvZsuSmgHJdlDNCaiosgTnYMK97AEaevSCLCRnHuVFUSDyOIUG8Si5QTAKqtEU8piWKl1B2SC5GB22BRIC4PzBmCOUCSZ0VTUYQi9DiJBIGRgFCQM5UHMipEyDdr7FaTBGal1rDUMPKDMJhPpBIRWQWKttGMOemWqyqWKB6KLC0OAH0DAnrBQU8W05HJUdwj9fIF5oEJO0Xj9wSnyunMMF8VNDTSFC8HmAFrMYQTtE4HjREiNkTERSsXFOVeCEeEeRnOEEYLMCFRJ5qBmb4mWZ7oIhtX5DBVK6GyZZYOdRpA6RtgPIoXbFUFSF2MHozEM0HYC4DW5kfXWH8UzUBVNU1QEZEaDRcUA6kne0nLO1sOH5UCCIHMyXAWmkHJNIZMI4pUO0qmfRmDzQjpKL7SkKmXNP4MZSwBmM1EOcjJWqhGizgIYAmurPcg0exIpLlUmEvxLHjgR4be1ooY5ekHcbgjLAeCvJum5ObQVYkFsnmaMXpGxsalWW2iVIlLZS9IIRiNTJfz4ckJDqbN16pC8CkbvCytV9sau7gJZU8hPS8FWagjLTpOyNykIdkWO40fT0jiyB0IcFyDHrvYcSht05cEx6eEMZvK31vHkwkABXyACMwXDSqp2IaI90qfQ0zraD0LWVvPSkmJW0uQ1JhbSjjDCQqoGdaXDPbx7rbBfupXQWbFPArmCqlM2ebE6mmgX41BHV2ATzah2VeNfccGK1aZgIabVS5nfUvZQYdrPNuypXlQmm9IwCpmMD3Bnp6tDJhRs8bRE2nQeIosNZqvi6ga99rUG5sTLW5CVP0KtpnKg4ylOR4hqKyG1vyRuehZpLfSxMgIU67Oi3uegR5nypfSyHlrBMhjfvtFeVzVb55ToNcLr5oklNxnKTzrpnbIRFft766s7YaNLAfrNAvAdWuSdTdWr03XnCkiTm0BsEmrSY5Slb6pRPiCg6pZU5yBjN9Hl5lvaOivQUggxgmIWXdm479i6JnOVJseGUpUdVpIhQiHnNxEvWlPf9wmyR4okbfUuEsmRUodfhaImWgTO04Kf59Gb37Tl7mvhTftCVmrkznBGLde030i2GyUQRfjQKjIxUxGpHuQGAeOKVzCUGdeN4pQjEdQ616IHU3P11utXYjKwlmjbQoj70xbE9uQaTmFZlhTfNsUIf3XbY7GSI8URK6QjFoVJHjLEkehuH0UstczZtzEJZ9EzNFQJA6PRnhFC8fICghDivkSnO8TIQ1OKD2NQN1CWWzDMTlGH4oEIYefIOnFsUmpTHkCmR6gUSuDrWONHFppYe3AuUfyPWtbeK2AiIlYXL4EKKqOuJ0MOcbGKrmAzpvPKDpaXRmDh0ew29nXVP4bQFdGndaWUuQQc8vpN5="), TuplesKt.to("addressing.raceEnabled", "true"), TuplesKt.to("api.appconfig.payload0", "3a534125f94d37f4"), TuplesKt.to("api.appconfig.payload1", "99489eeeccbb3855"), TuplesKt.to("api.appconfig.payload2", "600d32674c845330"), TuplesKt.to("api.appconfig.payload3", "852453a58b1b0567"), TuplesKt.to("api.appconfig.payloadV", "9b538b49"), TuplesKt.to("api.bootstrap.enabled", "true"), TuplesKt.to("api.encryptedTransport.enabled", "true"), TuplesKt.to("api.encryptedTransport.retryOnDecryptFailure", "true"), TuplesKt.to("api.heartbeat.enabled", "true"), TuplesKt.to("api.renegotiate.enabled", "true"), TuplesKt.to("api.security.appId", "YOUR_SECURITY_APP_ID"), TuplesKt.to("api.security.enabled", "true"), TuplesKt.to("api.signRetry.enabled", "true"), TuplesKt.to("auth.rememberedCredentials.validityDays", "90"), TuplesKt.to("hotplug.appId", "YOUR_HOTPLUG_APP_ID"), TuplesKt.to("hotplug.appSecret", "YOUR_HOTPLUG_APP_SECRET"), TuplesKt.to("hotplug.baseUrl", "http://hotplug"), TuplesKt.to("kermit.severity", "Info"), TuplesKt.to("ktor.client.request.url", "http://polyvision"), TuplesKt.to("ktor.client.retry.attempts", "2"), TuplesKt.to("ktor.client.retry.delayMillis", "1000"), TuplesKt.to("ktor.client.retry.onConnectTimeout", "true"), TuplesKt.to("ktor.client.timeout.connect", "15000"), TuplesKt.to("ktor.client.timeout.request", "30000"), TuplesKt.to("ktor.client.timeout.socket", "30000"), TuplesKt.to("mmtls.enabled", "true"), TuplesKt.to("mmtls.frameEnabled", "true"), TuplesKt.to("mmtls.frameOps", "[\"resolve.exchange\"]"), TuplesKt.to("mmtls.libName", "garlenex"), TuplesKt.to("security.detect.root", "false"), TuplesKt.to("sentry.enable", "false"));

    /**
     * Private so that no second instance can exist beside INSTANCE.
     */
    private MyukoBuildConfigAndroid() {
    }

    @Override
    public String get(String key) {
        // Delegates to the interface default rather than reading the properties map directly, so
        // the lookup rule lives in MyukoBuildConfig.
        return MyukoBuildConfig.super.get(key);
    }

    @Override
    public MyukoProfile getProfile() {
        return profile;
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public boolean getRealProbeBuild() {
        return realProbeBuild;
    }

    @Override
    public Map<String, String> getProperties() {
        // Returns the same shared map instance on every call, not a fresh copy per call.
        return properties;
    }

    @Override
    public boolean isDebug() {
        // Delegates to the interface default; whatever that default derives, it can only draw on
        // the constant values this class supplies.
        return MyukoBuildConfig.super.isDebug();
    }
}
