/*
 * Gson model of a venue's name and location as read from JSON.
 */
package com.lanlano.picstory.module.place;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one venue of the nearby-venue response: its name and location.
 */
public class VenueGroup {

    @SerializedName("name")
    private String name;

    /**
     * The nested "location" object becomes a Location; it is null when absent.
     */
    @SerializedName("location")
    private Location location;

    public VenueGroup(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }
}
