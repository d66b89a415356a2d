/*
 * Per-zone pricing for a tariff, keyed by zoneId. RbtTariffData fills pricePerKm and startCharge,
 * and UpUpTariffData fills only pricePerKm.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class TariffZoneData {

    @Index(0)
    public int zoneId;
    @Index(1)
    public float pricePerKm;
    @Index(2)
    public float pricePerMinute;
    @Index(3)
    public float startCharge;
    @Index(4)
    public float endCharge;
    @Index(5)
    public float charge;
}
