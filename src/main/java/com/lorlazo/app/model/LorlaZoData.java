/*
 * Turns the API server's app data JSON into a LorlaZoData, or a subclass, by reflection and keeps
 * the source JSON. It round-trips through a Bundle by storing that JSON text. fill walks every
 * public field, nested objects included, and copies each value whose JSON key matches the field
 * name.
 */
package com.lorlazo.app.model;

import android.os.Bundle;

import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * The app data that the API server sends. Each public field takes the JSON value of the same
 * name; a String field given a JSON object or array keeps its text (morePagesJson).
 */
public class LorlaZoData {
    /**
     * Created up front because fill writes a nested JSON object into the existing instance; if
     * this were null, that write would fail.
     */
    public Settings settings = new Settings();
    public ShulInfo shulInfo = new ShulInfo();
    public String session;
    public boolean ready;
    public String morePagesJson;
    public String donateUri;
    public String paymentUrlTemplate;

    /**
     * Private, so getFields in fill skips it; only fromJson sets it.
     */
    private JSONObject json;

    public static class Settings {
        public String name, address, city, state, country, timeZone, latitude, longitude, elevation;
        public String candleLightingOffset, havdalahOffset, ashkenaz, tzaisFormula, alosFormula, tallisFormula;
        public String beaconUuid, beaconMajor, beaconMinor, sponsorUrl, defaultSponsorUrl, donateLabel;
    }

    public static class ShulInfo {
        public String name, address1, address2, city, state, zip, country, phone, email, website, latitude, longitude;
        public String currencySymbol, sponsor, messageOfDay, donateText;
    }

    public static <T extends LorlaZoData> T fromJson(Class<T> type, JSONObject json) {
        try {
            T data = type.getDeclaredConstructor().newInstance();
            fill(data, json);
            ((LorlaZoData) data).json = json;
            return data;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T extends LorlaZoData> T fromBundle(Class<T> type, Bundle bundle) {
        try {
            // Any failure, including a missing "json" key or text that won't parse, gives null.
            return fromJson(type, new JSONObject(bundle.getString("json")));
        } catch (Exception e) {
            return null;
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // Needs the json that fromJson sets; on an instance made any other way it is null.
        bundle.putString("json", json.toString());
        return bundle;
    }

    private static void fill(Object target, JSONObject json) throws ReflectiveOperationException {
        for (Field field : target.getClass().getFields()) {
            Object value = json.opt(field.getName());
            // Absent keys and JSON null leave the field at its default.
            if (value == null || value == JSONObject.NULL) continue;
            if (field.getType() == String.class) {
                // Any JSON value fits a String field: 5 becomes "5", and an object becomes its
                // compact JSON text.
                field.set(target, value.toString());
            } else if (field.getType() == boolean.class) {
                // optBoolean also reads the string "true"; any other value gives false.
                field.setBoolean(target, json.optBoolean(field.getName()));
            } else if (value instanceof JSONObject) {
                fill(field.get(target), (JSONObject) value);
            }
        }
    }
}
