// Stand-in for GeckoLib's GeoRenderState: a render state that carries GeckoLib data by ticket.
package com.geckolib.renderer.base;

import com.geckolib.constant.dataticket.DataTicket;
import java.util.Map;

public interface GeoRenderState {
    <D> void addGeckolibData(DataTicket<D> ticket, D value);

    boolean hasGeckolibData(DataTicket<?> ticket);

    Map<DataTicket<?>, Object> getDataMap();
}
