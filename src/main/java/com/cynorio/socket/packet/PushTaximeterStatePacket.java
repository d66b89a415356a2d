/*
 * Client packet that pushes a snapshot of a taximeter's state for an order. The constructor runs
 * TaximeterHelper.serializeTaximeter once and copies the order id, waiting minutes, price and
 * statements into a TaximeterData stamped with the creation time. Later changes to the taximeter
 * are not reflected, so each push needs a new packet.
 */
package com.cynorio.socket.packet;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.data.TaximeterData;
import com.cynorio.socket.data.TaximeterStateData;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.utils.TimeUtils;

import java.util.Date;

public class PushTaximeterStatePacket extends ClientPacket<TaximeterData> {

    private final TaximeterData data;

    public PushTaximeterStatePacket(App app, Order order, Taximeter taximeter) {
        TaximeterStateData state = TaximeterHelper.serializeTaximeter(app, taximeter, order);
        this.data = new TaximeterData();
        this.data.orderId = order.orderId;
        this.data.waitingMinutes = (int) state.waitingMinutes;
        this.data.price = state.price;
        this.data.statements = state.statements;
        this.data.time = TimeUtils.dateToString(new Date());
    }

    @Override
    public byte getCode() {
        return PacketCode.PUSH_TAXIMETER_STATE;
    }

    @Override
    public TaximeterData getData() {
        return data;
    }
}
