/*
 * Attaches the tariff from a packet to the order it names and ignores unknown orders. Any stored
 * tariff with the same id is deleted, the tariff is recreated from the data, and the order is
 * saved with it. The taximeter is started when the helper says this order uses one.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.socket.data.ExternalTariffData;
import com.cynorio.taximeter.TaximeterHelper;

/**
 * Tariff of an external order (UpUp, RBT, MultiTaxi, exchange), asked for when the order goes on route.
 */
public abstract class ExternalTariffHandler<T extends ExternalTariffData> extends AbstractPacketHandler<T> {

    public ExternalTariffHandler(App app, Class<T> dataClass) {
        super(app, dataClass);
    }

    @Override
    public void handle(T data) {
        Order order = Order.getOrderById(data.getOrderId());
        if (order == null) {
            return;
        }

        // Deleting by id first makes a resent packet replace the stored tariff rather than add a
        // second one.
        Tariff.deleteById(data.getTariffId());
        Tariff tariff = Tariff.createTariff(data);
        order.tariff = tariff;
        order.save();

        if (TaximeterHelper.isUseTaximeter(app, order)) {
            TaximeterHelper.startTaximeter(app, app.getTaximeter(), order, tariff);
        }
    }
}
