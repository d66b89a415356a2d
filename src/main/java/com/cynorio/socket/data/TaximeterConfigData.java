/*
 * Bundles the zone list and the common tariff list into one MessagePack message for configuring
 * the taximeter.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class TaximeterConfigData {

    @Index(0)
    public List<ZoneData> zones;
    @Index(1)
    public List<CommonTariffData> tariffs;
}
