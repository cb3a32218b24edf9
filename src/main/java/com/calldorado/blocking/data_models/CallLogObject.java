/*
 * A call-log row holding a name and a number, where identity depends on the number alone, with a
 * static comparator for sorting rows by name.
 */
package com.calldorado.blocking.data_models;

import java.util.Comparator;

public class CallLogObject {

    /**
     * Upper-cases both names before comparing, so names that differ only in letter case sort as
     * equal.
     */
    public static Comparator<CallLogObject> nameComparator = new Comparator<CallLogObject>() {
        @Override
        public int compare(CallLogObject obj1, CallLogObject obj2) {
            return obj1.getName().toUpperCase().compareTo(obj2.getName().toUpperCase());
        }
    };

    private String name;
    private String number;
    private boolean read = false;

    public CallLogObject(String name, int type, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Two rows with the same number are equal whatever their names, which is why hashCode also
     * uses only the number, keeping the two consistent in hash sets and maps.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CallLogObject) {
            CallLogObject c = (CallLogObject) obj;
            return this.number.equals(c.number);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.number.hashCode();
    }
}
