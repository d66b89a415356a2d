/*
 * Applies a tariff zone id pushed by the server to the taximeter. The zone is looked up under the
 * taximeter's current tariff and handed, with the current order, to TaximeterHelper.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.taximeter.TaximeterHelper;

public class TariffZoneHandler extends AbstractPacketHandler<Integer> {

    public TariffZoneHandler(App app) {
        super(app, Integer.class);
    }

    @Override
    public void handle(Integer zoneId) {
        Tariff tariff = app.getTaximeter().getTariff();
        // Without an active tariff the zone id cannot be resolved, so it is dropped.
        if (tariff != null) {
            TariffZone tariffZone = TariffZone.getTariffZone(tariff.tariffId, zoneId);
            TaximeterHelper.setTariffZone(app.getTaximeter(), Order.getCurrentOrder(), tariffZone);
        }
    }

}
