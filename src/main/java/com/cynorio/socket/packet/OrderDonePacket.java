/*
 * Reports a finished order with its payments and the serialized taximeter state.
 */
package com.cynorio.socket.packet;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.data.OrderDoneData;
import com.cynorio.socket.data.PaymentData;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;

import java.util.List;

public class OrderDonePacket extends ClientPacket<OrderDoneData> {

    private OrderDoneData data = new OrderDoneData();

    public OrderDonePacket(App app, Order order, List<PaymentData> paymentData, Taximeter taximeter) {
        data.orderId = order.orderId;
        // The payment list is kept by reference, not copied.
        data.payments = paymentData;
        // The taximeter state is captured when the packet is built, so later changes to the
        // taximeter are not sent.
        data.taximeterState = TaximeterHelper.serializeTaximeter(app, taximeter, order);
    }

    @Override
    public byte getCode() {
        return PacketCode.ORDER_DONE_PACKET_CODE;
    }

    @Override
    public OrderDoneData getData() {
        return data;
    }

}
