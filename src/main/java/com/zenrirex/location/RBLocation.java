package com.zenrirex.location;

/**
 * A place zmanim are computed for: one row of the rb_location table.
 */
public class RBLocation {
    public int id;
    public int type;
    public boolean selected;
    public boolean gpsBased;
    public boolean custom;
    public boolean inIsrael;
    public String name;
    public String address;
    public String city;
    public String state;
    public String country;
    public String timeZone;
    public Double latitude;
    public Double longitude;
    public Double elevation;
    public Integer candleLightingOffset;
}
