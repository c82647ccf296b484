/*
 * Shipping options, each with a fixed int value that differs from its ordinal: NOOFFER has ordinal
 * 0 but value 2.
 */
package com.garnelix.endlesscatalog.model;

public enum Shipping {

    NOOFFER(2),FREESHIPPING(0),SHIPPINGDEALS(1);

    private final int value;

    private Shipping(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
