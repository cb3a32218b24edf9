/*
 * Holds one blocking entry for a contact: the raw number, a normalized form, a display name and a
 * blocked flag. Only the flag can change after construction; the no-argument constructor leaves
 * the strings null and the flag false.
 */
package com.calldorado.blocking.data_models;

public class BlockContactObject {

    private String name;
    private String number;
    private String normalized;
    private boolean blocked = false;

    public BlockContactObject() {
    }

    public BlockContactObject(String number, String normalized, String name, boolean blocked) {
        this.name = name;
        this.number = number;
        this.normalized = normalized;
        this.blocked = blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getNormalized() {
        return normalized;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
