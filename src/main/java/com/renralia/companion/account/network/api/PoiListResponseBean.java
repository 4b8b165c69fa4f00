/*
 * Answer to a place search: locations lists the matching places, each with its name and address.
 */
package com.renralia.companion.account.network.api;

import java.io.Serializable;

public class PoiListResponseBean extends ResponseBean {

    /**
     * Null when the answer has no locations key.
     */
    private Location[] locations;

    public Location[] getLocations() {
        return locations;
    }

    public void setLocations(Location[] locations) {
        this.locations = locations;
    }

    /**
     * Serializable, so a chosen place can travel in an Intent or Bundle.
     */
    public static class Location implements Serializable {
        private String name;
        private String address;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }
}
