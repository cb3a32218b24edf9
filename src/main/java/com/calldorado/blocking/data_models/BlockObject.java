/*
 * A mutable record of a blocked number, with a label, an integer type and an optional reason, all
 * read and replaced through plain getters and setters.
 */
package com.calldorado.blocking.data_models;

public class BlockObject {
    private String number;
    private String label;
    private int type;
    private String reason;


    /**
     * Starts with type 0 and no reason, and leaves number and label null until they are set.
     */
    public BlockObject() {
        type = 0;
        reason = null;
    }

    public BlockObject(String number, String label, int type, String reason) {
        this.number = number;
        this.label = label;
        this.type = type;
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setType(int type) {
        this.type = type;
    }
}
