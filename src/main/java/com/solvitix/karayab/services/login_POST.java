package com.solvitix.karayab.services;

// Signs in with the mobile and its code; answers the token and the user's details.
public class login_POST extends serverRequest {
    public login_POST(String mobile, String code, String fcmToken) {
        // A null fcmToken is sent as the text "null" by String.valueOf.
        super("POST", "login", "mobile", mobile, "code", code, "fcm_token", fcmToken);
    }
}
