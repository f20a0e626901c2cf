/*
 * Holds one string, fixed at construction and read through the getter.
 */
package com.prilato.anss.model;

public class StringHolder {

    private String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }


}
