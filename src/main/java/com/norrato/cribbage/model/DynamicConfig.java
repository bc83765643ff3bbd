/*
 * Holds a few settings as public mutable fields. The Context constructor sets fixed values, and
 * the String constructor parses them from the "player" object of a JSON text. toString writes them
 * out in a JSON-like form.
 */
package com.norrato.cribbage.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicConfig {

    public int CONFIG_VERSION = 0;

    public int AD_INTSTL_MS = 0;
    public boolean USE_AMAZON_ADS = false;
    public boolean USE_KIIP = false;
    public boolean SHOW_FRIEND_INVITE = true;

    public DynamicConfig(Context context) {
        CONFIG_VERSION = 0;
        USE_AMAZON_ADS = false;
        USE_KIIP = false;
        SHOW_FRIEND_INVITE = true;
        AD_INTSTL_MS = 0;
    }

    @Override
    public String toString() {
        return "{player{ \"CONFIG_VERSION\":" + CONFIG_VERSION +
                ", \"USE_AMAZON_ADS\":" + USE_AMAZON_ADS +
                ", \"USE_KIIP\":" + USE_KIIP +
                ", \"SHOW_FRIEND_INVITE\":" + SHOW_FRIEND_INVITE +
                ", \"AD_INTSTL_MS\":" + AD_INTSTL_MS + "}}";
    }

    /**
     * Key names read from the "player" object. They must match the incoming JSON exactly.
     */
    private static final String CONFIG_VERSION_STR = "CONFIG_VERSION";
    private static final String AD_INTSTL_MS_STR = "AD_INTSTL_MS";
    private static final String SHOW_FRIEND_INVITE_STR = "SHOW_FRIEND_INVITE";
    private static final String USE_AMAZON_ADS_STR = "USE_AMAZON_ADS";
    private static final String USE_KIIP_STR = "USE_KIIP";


    /**
     * Malformed text throws JSONException. Without a "player" key, fields keep their initializer
     * values: version 0, both ad flags false, invite true, 0 ms. Inside "player", missing keys
     * fall back to other defaults: CONFIG_VERSION becomes 1 and USE_AMAZON_ADS becomes true.
     */
    public DynamicConfig(String json_string) throws JSONException {
        JSONObject fullObj = new JSONObject(json_string);

        if (fullObj.has("player")) {
            JSONObject obj = fullObj.getJSONObject("player");
            CONFIG_VERSION = obj.optInt(CONFIG_VERSION_STR, 1);
            USE_AMAZON_ADS = obj.optBoolean(USE_AMAZON_ADS_STR, true);
            USE_KIIP = obj.optBoolean(USE_KIIP_STR, false);
            SHOW_FRIEND_INVITE = obj.optBoolean(SHOW_FRIEND_INVITE_STR, true);
            AD_INTSTL_MS = obj.optInt(AD_INTSTL_MS_STR, 0);
        }
    }
}
