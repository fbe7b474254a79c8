/*
 * Part of the stand-in for the app's own backend server (see ConsumerServer): the places search
 * (autocomplete, details, text search) that PlaceAPI calls, answered in the Google-Places-style
 * JSON it reads, from the small list of real places in stubs/server/places.tsv.
 */
package me.selnelin.consumer.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Places {

    static final class Place {
        String id;
        String name;
        String address;
        double lat;
        double lng;
        String country;

        String description() {
            return name + ", " + address;
        }
    }

    private final List<Place> places = new ArrayList<>();

    /** Reads lines of place_id, name, address, lat, lng, country (ISO 3166 alpha-2), tab separated. */
    Places(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cols = line.split("\t");
            Place place = new Place();
            place.id = cols[0];
            place.name = cols[1];
            place.address = cols[2];
            place.lat = Double.parseDouble(cols[3]);
            place.lng = Double.parseDouble(cols[4]);
            place.country = cols[5];
            places.add(place);
        }
    }

    /** autocomplete/json?input=&key=[&components=country:xx][&location=lat,lng&radius=] */
    Map<String, Object> autocomplete(Map<String, String> query) {
        Map<String, Object> denied = checkKey(query, "predictions");
        if (denied != null) {
            return denied;
        }
        String input = query.get("input");
        if (input == null || input.trim().isEmpty()) {
            return Json.obj("status", "INVALID_REQUEST", "predictions", new ArrayList<>());
        }
        String needle = input.trim().toLowerCase(Locale.ROOT);
        List<Place> found = new ArrayList<>();
        for (Place place : places) {
            if (inCountry(place, query.get("components")) && place.description().toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(place);
            }
        }
        // A location biases the order (nearest first); it does not filter.
        String location = query.get("location");
        // Only location is read; the radius parameter is ignored, whereas Google Places uses
        // radius together with location for biasing.
        if (location != null && location.contains(",")) {
            String[] latLng = location.split(",");
            final double lat = Double.parseDouble(latLng[0].trim());
            final double lng = Double.parseDouble(latLng[1].trim());
            found.sort(Comparator.comparingDouble(p -> ConsumerServer.distanceKm(lat, lng, p.lat, p.lng)));
        }
        List<Object> predictions = new ArrayList<>();
        for (Place place : found.subList(0, Math.min(5, found.size()))) {
            predictions.add(Json.obj("description", place.description(), "place_id", place.id, "reference", place.id));
        }
        return Json.obj("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", predictions);
    }

    /** details/json?placeid=&key= (reference= is taken too) */
    Map<String, Object> details(Map<String, String> query) {
        Map<String, Object> denied = checkKey(query, null);
        if (denied != null) {
            return denied;
        }
        String id = query.get("placeid") != null ? query.get("placeid") : query.get("reference");
        if (id == null || id.isEmpty()) {
            return Json.obj("status", "INVALID_REQUEST");
        }
        for (Place place : places) {
            if (place.id.equals(id)) {
                return Json.obj("status", "OK", "result", result(place));
            }
        }
        return Json.obj("status", "NOT_FOUND");
    }

    /** textsearch/json?query=&key=: every word of the query must occur in the name or address. */
    Map<String, Object> textSearch(Map<String, String> query) {
        Map<String, Object> denied = checkKey(query, "results");
        if (denied != null) {
            return denied;
        }
        String text = query.get("query");
        if (text == null || text.trim().isEmpty()) {
            return Json.obj("status", "INVALID_REQUEST", "results", new ArrayList<>());
        }
        String[] words = text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        List<Object> results = new ArrayList<>();
        for (Place place : places) {
            String haystack = place.description().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= haystack.contains(word);
            }
            if (all) {
                results.add(result(place));
            }
        }
        // All matches come back on one page, while Google Places text search returns at most 20
        // per page with a next_page_token.
        return Json.obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    private static Map<String, Object> result(Place place) {
        // Only these fields are returned; Google Places results also carry others, such as types.
        return Json.obj("place_id", place.id, "name", place.name, "formatted_address", place.address,
                "geometry", Json.obj("location", Json.obj("lat", place.lat, "lng", place.lng)));
    }

    private static boolean inCountry(Place place, String components) {
        if (components == null || components.isEmpty()) {
            return true;
        }
        for (String component : components.split("\\|")) {
            if (component.equalsIgnoreCase("country:" + place.country)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> checkKey(Map<String, String> query, String listName) {
        String key = query.get("key");
        // Any non-empty key is accepted here, while Google Places also answers REQUEST_DENIED for
        // a key that is not valid.
        if (key != null && !key.trim().isEmpty()) {
            return null;
        }
        Map<String, Object> denied = Json.obj("status", "REQUEST_DENIED", "error_message", "The request is missing an API key.");
        if (listName != null) {
            denied.put(listName, new ArrayList<>());
        }
        return denied;
    }
}
