/*
 * Binds the external tariff handling to the exchange's tariff data class without adding any
 * behaviour.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.ExchangerTariffData;

public class ExchangeTariffHandler extends ExternalTariffHandler<ExchangerTariffData> {

    public ExchangeTariffHandler(App app) {
        super(app, ExchangerTariffData.class);
    }
}
