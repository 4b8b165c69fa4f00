/*
 * Place search request sent to "poi/search", answered by a PoiListResponseBean.
 */
package com.renralia.companion.account.network.api;

/**
 * Searches the places whose name holds the keyword, within the default city when one is given.
 */
public class PoiListRequestBean extends RequestBean<PoiListResponseBean> {

    /**
     * The keyword matched against place names.
     */
    private String name;
    private String defaultCity;

    @Override
    public String restMethod() {
        return "poi/search";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultCity() {
        return defaultCity;
    }

    public void setDefaultCity(String defaultCity) {
        this.defaultCity = defaultCity;
    }
}
