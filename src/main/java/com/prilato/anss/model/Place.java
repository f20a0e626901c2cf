/*
 * Carries one place's fields as the server's strings, set by the constructor and read through
 * getters. Being Serializable lets lists of places travel in Intent extras to the plot screen,
 * where one place can appear under each category its typeName names.
 */
package com.prilato.anss.model;

import java.io.Serializable;

/**
 * A place of entertainment, as the server's get_entertainment lists it. typeName may name several
 * categories, such as "Cafes, Delis".
 */
public class Place implements Serializable {

    private String name, address, latitude, longitude, typeName;

    public Place(String name, String address, String latitude, String longitude, String typeName) {
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.typeName = typeName;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTypeName() {
        return typeName;
    }
}
