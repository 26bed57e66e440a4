/*
 * Gson model holding only the street address of a venue.
 */
package com.lanlano.picstory.module.place;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a venue's location in the nearby-venue response.
 */
public class Location {

    @SerializedName("address")
    private String address;

    public Location(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
