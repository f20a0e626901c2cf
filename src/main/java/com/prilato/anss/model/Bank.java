/*
 * Carries one bank's fields as the server's strings. The constructor sets them once, and they are
 * read only through getters. Being Serializable lets lists of banks travel in Intent extras, as
 * the plot screen's "data" list does.
 */
package com.prilato.anss.model;

import java.io.Serializable;

/**
 * A bank of a city, as the server's get_banking lists it. Coordinates stay as the server's text.
 */
public class Bank implements Serializable {

    private String id, name, address, latitude, longitude, opens, closes;

    public Bank(String id, String name, String address, String latitude, String longitude, String opens, String closes) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.opens = opens;
        this.closes = closes;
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

    public String getOpens() {
        return opens;
    }

    public String getCloses() {
        return closes;
    }
}
