package com.quavavex.quavavex.model;

/**
 * A card sent with addStripeToken; the app passes none today.
 */
public class BraintreeCreditCard {
}
