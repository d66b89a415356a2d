/*
 * Applies the shared external tariff handling to packets decoded as RbtTariffData.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.RbtTariffData;

public class RbtTariffHandler extends ExternalTariffHandler<RbtTariffData> {

    public RbtTariffHandler(App app) {
        super(app, RbtTariffData.class);
    }
}
