/*
 * Gson mapping of the nearby-venue response: the "VenueGroup" JSON array fills the list and
 * "Count" fills the count. Only the list has a getter.
 */
package com.lanlano.picstory.module.place;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class VenueData {

    @SerializedName("VenueGroup")
    private List<VenueGroup> venueGroup = new ArrayList<VenueGroup>();

    @SerializedName("Count")
    private int count;

    public VenueData(int count, List<VenueGroup> venueGroup) {
        this.count = count;
        this.venueGroup = venueGroup;
    }

    public List<VenueGroup> getVenueGroup() {
        return venueGroup;
    }

}
