package com.norvetro.stubs;

import norvetro.Norvetro;
import norvetro.VpnProtector;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native tunnel engine behind norvetro.Norvetro (a gomobile-bound Go library that
 * is not in this repository): a Robolectric shadow, registered in robolectric.properties, that
 * replaces the native methods the VPN service calls. start accepts a config that is a JSON object
 * and remembers the tunnel as running; anything else returns the parse error, as the engine does.
 */
@Implements(Norvetro.class)
public class NorvetroEngine {
    private static String runningConfig;
    private static VpnProtector protector;

    /** The static block would load libgojni and call the native _init. */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static void registerProtector(VpnProtector vpnProtector) {
        protector = vpnProtector;
    }

    @Implementation
    protected static String start(String config, long fd) {
        try {
            new JSONObject(config);
        } catch (JSONException e) {
            return e.getMessage();
        }
        runningConfig = config;
        return "";
    }

    @Implementation
    protected static String stop() {
        runningConfig = null;
        return "";
    }

    /** The config of the running tunnel, or null when none runs. */
    public static String runningConfig() {
        return runningConfig;
    }

    @Resetter
    public static void reset() {
        runningConfig = null;
        protector = null;
    }
}
