package com.solvitix.karayab.services;

// Asks the server to send a new login code to a registered mobile.
public class user_resend_POST extends serverRequest {
    public user_resend_POST(String mobile) {
        super("POST", "user/resend", "mobile", mobile);
    }
}
