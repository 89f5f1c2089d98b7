package com.solvitix.karayab.services;

// Registers a new client; 400 with code 805 when the mobile is already registered.
public class client_register_POST extends serverRequest {
    public client_register_POST(String firstName, String lastName, String mobile, String gender) {
        // The values are URL-encoded by serverRequest; the field names are sent as written.
        super("POST", "client/register", "first_name", firstName, "last_name", lastName, "mobile", mobile, "gender", gender);
    }
}
