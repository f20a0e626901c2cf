/*
 * Carries one city's fields as strings, set once by the constructor and read through getters.
 * Being Serializable lets a list of cities pass to SelectCityMap in the "cities" extra and lets
 * the picked one come back in "city".
 */
package com.prilato.anss.model;

import java.io.Serializable;

/**
 * A city, as the server's get_cities lists it. The server's "address" of a city is its country.
 */
public class City implements Serializable {

    private String id, name, country, latitude, longitude, population;

    public City(String id, String name, String country, String latitude, String longitude, String population) {
        this.id = id;
        this.name = name;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
        this.population = population;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    /**
     * SelectCityMap turns latitude and longitude into doubles with Double.parseDouble, so both
     * must hold decimal numbers.
     */
    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPopulation() {
        return population;
    }
}
