package com.solvitix.karayab.services;

// The server's current app version.
public class version_GET extends serverRequest {
    public version_GET() {
        super("GET", "version");
    }
}
