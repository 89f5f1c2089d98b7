package com.solvitix.karayab.services;

// The signed-in user's orders.
public class order_GET extends serverRequest {
    public order_GET() {
        // No body is sent; only the Authorization header from Constant.token goes with it.
        super("GET", "order");
    }
}
