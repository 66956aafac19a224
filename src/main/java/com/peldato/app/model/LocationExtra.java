/*
 * Holds one optional add-on offered with a location, such as a provider-supplied service. It is
 * built either from server JSON or locally from a typed value. Its fields can be changed through
 * setters, and toString gives a compact summary for logging.
 */
package com.peldato.app.model;

import org.json.JSONObject;

public class LocationExtra
{
    private long id;
    private long providerId;
    private String providerName;
    private String kind;
    private String text;
    private ExtraCode code;
    private String type;
    private boolean costCodeRequired;
    private String timeType;
    private String quantityType;


    /**
     * Missing keys fall back to org.json defaults (0, empty string, false). The provider id and
     * name are filled only when "provider" is a JSON object; otherwise they stay 0 and null.
     */
    public LocationExtra(JSONObject extraJO)
    {
        id = extraJO.optLong("id");
        kind = extraJO.optString("kind");
        code = ExtraCode.parseString(extraJO.optString("code"));
        text = extraJO.optString("text");
        type = extraJO.optString("type");
        costCodeRequired = extraJO.optBoolean("costCodeRequired");
        timeType= extraJO.optString("timeType");
        quantityType= extraJO.optString("quantityType");

        JSONObject providerJSON = extraJO.optJSONObject("provider");
        if(providerJSON != null)
        {
            providerId= providerJSON.optLong("id");
            providerName= providerJSON.optString("name");
        }
    }

    /**
     * Builds an extra locally with only four fields set: the value goes into text, and the int
     * index is widened into the long id. The type, time type, quantity type and provider fields
     * stay null or 0, and costCodeRequired stays false.
     */
    public LocationExtra(String currentExtraValue, int index, String newKind, ExtraCode newCode)
    {
        text = currentExtraValue;
        id = index;
        kind = newKind;
        code = newCode;
    }

    public ExtraCode getExtraCode()
    {
        return code;
    }

    public long getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public long getProviderId() {
        return providerId;
    }

    public String getProviderName(){ return providerName; }

    public String getQuantityType()
    {
        return quantityType;
    }

    public String getText()
    {
        return text;
    }

    public String getTimeType()
    {
        return timeType;
    }

    public String getType()
    {
        return type;
    }

    public boolean isCostCodeRequired()
    {
        return costCodeRequired;
    }

    public void setCostCodeRequired(boolean costCodeRequired) {
        this.costCodeRequired = costCodeRequired;
    }

    public void setExtraCode(ExtraCode code) {
        this.code = code;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public void setKind(String kind)
    {
        this.kind = kind;
    }

    public void setQuantityType(String quantityType)
    {
        this.quantityType = quantityType;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setTimeType(String timeType)
    {
        this.timeType = timeType;
    }

    /**
     * Omits the provider, time type and quantity type, and wraps the boolean in quotes like the
     * string fields.
     */
    @Override
    public String toString() {
        return "Extra{" +
                "id=" + id +
                ", kind='" + kind + '\'' +
                ", text='" + text + '\'' +
                ", type='" + type + '\'' +
                ", costCodeRequired='" + costCodeRequired + '\'' +
                ", code=" + code +
                '}';
    }
}
