/*
 * Holds a postal address split into parts from country down to street number, together with a
 * coordinate, and turns it into display text or into a comma-separated record and back. The two
 * address builders join parts with no separator and stop at the first blank part, and
 * getFullAddress reuses getAddress. serialize writes eight fields in a fixed order that parse
 * reads back by position, so the two must change together.
 */
package com.renralia.speech.location;

import com.renralia.speech.util.StringUtils;

public class Location {
    private String country = "";

    private String province = "";

    private String city = "";

    private String district = "";

    private String street = "";

    private String streetNumber = "";

    private String landmark = "";

    /**
     * Starts as a zero coordinate, which Coordinate.isValid reports as not valid.
     */
    private Coordinate coordinate = new Coordinate();

    private Type type = Type.BAIDU;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(Coordinate coordinate) {
        this.coordinate = coordinate;
    }


    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }


    /**
     * Appends city, district, street and street number in that order and returns early at the
     * first blank part; for example, a blank district with city set gives only the city, even when
     * street is set.
     */
    public String getAddress() {
        StringBuffer addr = new StringBuffer();
        if (StringUtils.isNotBlank(city)) {
            addr.append(city);
        } else return addr.toString();
        if (StringUtils.isNotBlank(district)) {
            addr.append(district);
        } else return addr.toString();
        if (StringUtils.isNotBlank(street)) {
            addr.append(street);
        } else return addr.toString();
        if (StringUtils.isNotBlank(streetNumber)) {
            addr.append(streetNumber);
        }
        return addr.toString();
    }

    /**
     * A blank country gives an empty string, and a blank province gives only the country, with the
     * rest of the address left out.
     */
    public String getFullAddress() {
        StringBuffer addr = new StringBuffer();
        if (StringUtils.isNotBlank(country)) {
            addr.append(country);
        } else return addr.toString();

        if (StringUtils.isNotBlank(province)) {
            addr.append(province).append(getAddress());
        }
        return addr.toString();
    }

    /**
     * Parts must not contain commas, since nothing escapes them and parse splits by position.
     * Landmark, type and the coordinate system are not written.
     */
    public String serialize() {
        StringBuffer sb = new StringBuffer();
        sb.append(country).append(",")
          .append(province).append(",")
          .append(city).append(",")
          .append(district).append(",")
          .append(street).append(",")
          .append(streetNumber).append(",")
          .append(coordinate.getLatitude()).append(",")
          .append(coordinate.getLongitude());
        return sb.toString();
    }

    /**
     * A blank value gives a default Location. Otherwise at least eight comma-separated fields are
     * expected and fewer raise an array index error, while unparsable numbers in the last two
     * fields fall back to a zero coordinate.
     */
    public static Location parse(String value) {
        Location location = new Location();
        if (StringUtils.isNotBlank(value)) {
            String[] values = value.split(",");
            location.setCountry(StringUtils.nullToEmpty(values[0]));
            location.setProvince(StringUtils.nullToEmpty(values[1]));
            location.setCity(StringUtils.nullToEmpty(values[2]));
            location.setDistrict(StringUtils.nullToEmpty(values[3]));
            location.setStreet(StringUtils.nullToEmpty(values[4]));
            location.setStreetNumber(StringUtils.nullToEmpty(values[5]));
            Coordinate coordinate = Coordinate.parse(values[6], values[7]);
            coordinate.setSystem(StringUtils.nullToEmpty(values[2]));
            location.setCoordinate(coordinate);
        }
        return location;
    }

    public enum Type {
        BAIDU, GCJ
    }
}
