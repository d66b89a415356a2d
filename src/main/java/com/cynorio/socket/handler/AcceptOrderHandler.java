/*
 * Forwards each accept reply to AcceptOrderDelegate, which updates the stored order and resumes
 * the accept manager. The order it returns is not used here.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.AcceptOrderData;

public class AcceptOrderHandler extends AbstractPacketHandler<AcceptOrderData> {
    private final AcceptOrderDelegate delegate;

    public AcceptOrderHandler(App app) {
        super(app, AcceptOrderData.class);
        delegate = new AcceptOrderDelegate(app);
    }

    @Override
    public void handle(AcceptOrderData data) {
        delegate.handle(data.orderId, data.result);
    }
}
