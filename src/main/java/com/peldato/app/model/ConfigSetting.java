/*
 * Holds a key, value and data type read from JSON. The value stays text and is not converted
 * according to dataType here, and each absent key reads as an empty string.
 */
package com.peldato.app.model;

import org.json.JSONObject;

public class ConfigSetting {

    private String key, value, dataType;

    public ConfigSetting(JSONObject configSettingsJO) {
        this.key = configSettingsJO.optString("key");
        this.value = configSettingsJO.optString("value");
        this.dataType = configSettingsJO.optString("dataType");
    }

    public String getDataType() {
        return dataType;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
