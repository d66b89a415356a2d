/*
 * Binds the shared external-tariff handling to the UpUpTariffData payload class.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.UpUpTariffData;

public class UpUpTariffHandler extends ExternalTariffHandler<UpUpTariffData> {

    public UpUpTariffHandler(App app) {
        super(app, UpUpTariffData.class);
    }

}
