package com.solvitix.karayab.services;

// The signed-in user, with the wallet amount.
public class user_me_GET extends serverRequest {
    public user_me_GET() {
        super("GET", "user/me");
    }
}
