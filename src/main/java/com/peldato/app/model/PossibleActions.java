/*
 * Holds five yes/no flags for which actions are allowed, filled through the setters or from a JSON
 * object; changeOwner has a getter but no setter, so only the JSON constructor can set it.
 */
package com.peldato.app.model;

import org.json.JSONObject;

public class PossibleActions {

    private boolean edit;
    private boolean cancel;
    private boolean endEarly;
    private boolean approve;
    private boolean changeOwner;

    public PossibleActions() {
        
    }
    
    public boolean canChangeOwner() {
        return changeOwner;
    }

    public boolean isApprove() {
        return approve;
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isEdit() {
        return edit;
    }

    public boolean isEndEarly() {
        return endEarly;
    }

    public void setApprove(boolean approve) {
        this.approve = approve;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public void setEndEarly(boolean endEarly) {
        this.endEarly = endEarly;
    }

    /**
     * optBoolean gives false for a missing key or a value that is not a boolean or a
     * "true"/"false" string, so an empty object allows no action.
     */
    public PossibleActions(JSONObject object) {

        edit = object.optBoolean("edit");
        cancel = object.optBoolean("cancel");
        endEarly = object.optBoolean("endEarly");
        approve = object.optBoolean("approve");
        changeOwner = object.optBoolean("changeOwner");
    }
}
