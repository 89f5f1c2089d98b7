package com.solvitix.karayab.services;

// The categories, each with its jobs.
public class category_GET extends serverRequest {
    public category_GET() {
        // There are no form fields, so no body is written.
        super("GET", "category");
    }
}
