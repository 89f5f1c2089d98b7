package com.solvitix.karayab.services;

// Starts a wallet charge; answers the bank reference and the payment page.
public class walletCharge_POST extends serverRequest {
    public walletCharge_POST(int user, int amount, String bank) {
        super("POST", "wallet/charge", "user", user, "amount", amount, "bank", bank);
    }
}
