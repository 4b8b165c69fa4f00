/*
 * Response holding the careers array, which fastjson fills through the setter when the request
 * completes.
 */
package com.renralia.companion.account.network.api;

import java.io.Serializable;

public class GetCareersResponseBean implements Serializable {

    private String[] careers;

    public String[] getCareers() {
        return careers;
    }

    public void setCareers(String[] careers) {
        this.careers = careers;
    }
}
