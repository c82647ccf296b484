package com.garnelix.endlesscatalog.service;

/**
 * Item types, each with a flag value
 */
public enum ProductType {
    /**
     * The values are distinct powers of two, so they combine as bit flags.
     */
    PRODUCT(1), STORE(2), RECENT_SEARCH(4), RECENT_SCAN(8);

    private int value;

    private ProductType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
