/*
 * Holds two cost-code flags, whether a code is required and whether it is validated, read from
 * JSON with false for any missing key and changeable through setters.
 */
package com.peldato.app.model;

import org.json.JSONObject;

public class CostCode {

    /**
     * optBoolean also accepts the text true or false, ignoring case.
     */
    private boolean isRequired, validate;

    public CostCode(JSONObject costCodeJO) {
        isRequired = costCodeJO.optBoolean("isRequired");
        validate = costCodeJO.optBoolean("validate");
    }

    public boolean isRequired() {
        return isRequired;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    @Override
    public String toString() {
        return "CostCode{" +
                "isRequired=" + isRequired +
                ", validate=" + validate +
                '}';
    }

}
