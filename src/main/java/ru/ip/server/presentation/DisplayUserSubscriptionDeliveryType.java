/*
 * Delivery modes for display subscriptions, each carrying the lowercase string that toString
 * returns.
 */
package ru.ip.server.presentation;

public enum DisplayUserSubscriptionDeliveryType {

    ON_DATA_CHANGE("on_data_change"),
    SCHSDULED("scheduled");

    private String name;

    private DisplayUserSubscriptionDeliveryType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
    
}
