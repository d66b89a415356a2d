/*
 * Tariff view that also exposes the id of the order it belongs to and the tariff's own name.
 */
package com.cynorio.socket.data;

public interface ExternalTariffData extends TariffData {

    int getOrderId();

    String getTariffName();

}
