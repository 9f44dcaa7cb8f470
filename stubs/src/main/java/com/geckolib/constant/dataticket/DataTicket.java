// Stand-in for GeckoLib's DataTicket: a typed key for data carried in a GeckoLib render state.
package com.geckolib.constant.dataticket;

public record DataTicket<D>(String id, Class<? extends D> objectType) {}
