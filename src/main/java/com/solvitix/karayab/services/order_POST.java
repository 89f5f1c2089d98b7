package com.solvitix.karayab.services;

// Places an order for a job at a date, time slot and place.
public class order_POST extends serverRequest {
    public order_POST(int job, String requiredDate, int requiredTime, String address, String addressDescription, double lat, double lng, String description) {
        // Numbers go through String.valueOf, so 35.7 is sent as "35.7". requiredTime is the N of
        // slot timeN.
        super("POST", "order", "job", job, "required_date", requiredDate, "required_time", requiredTime,
                "address", address, "address_description", addressDescription, "lat", lat, "lng", lng, "description", description);
    }
}
