/*
 * Applies the shared external tariff handling to tariff packets decoded as MultiTaxiTariffData.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.MultiTaxiTariffData;

public class MultiTaxiTariffHandler extends ExternalTariffHandler<MultiTaxiTariffData> {

    public MultiTaxiTariffHandler(App app) {
        super(app, MultiTaxiTariffData.class);
    }
}
