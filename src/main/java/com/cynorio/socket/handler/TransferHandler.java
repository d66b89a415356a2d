/*
 * Turns a transfer notice into a stored Transfer and, when that transfer carries an order, starts
 * the taximeter on it with the order's own tariff.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Transfer;
import com.cynorio.socket.data.TransferData;
import com.cynorio.taximeter.TaximeterHelper;

public class TransferHandler extends AbstractPacketHandler<TransferData> {

    public TransferHandler(App app) {
        super(app, TransferData.class);
    }

    @Override
    public void handle(TransferData data) {
        // A transferId of 0 means there is no transfer, so nothing is created.
        if (data.transferId != 0) {
            Transfer transfer = Transfer.createTransfer(data);
            if (transfer.order != null) {
                TaximeterHelper.startTaximeter(app, app.getTaximeter(), transfer.order, transfer.order.tariff);
            }
        }
    }

}
