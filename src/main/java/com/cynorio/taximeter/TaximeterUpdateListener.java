/*
 * Callback contract through which a taximeter reports updates, idle changes, tariff and zone
 * changes, and status changes.
 */
package com.cynorio.taximeter;

import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;

public interface TaximeterUpdateListener {
    void onTaximeterUpdate(Taximeter taximeter);
    void onIdleChanged(boolean isIdle);
    void onTariffZoneChanged(TariffZone tariffZone);
    void onTariffChanged(Tariff tariff);
    void onStatusChanged(int status);
}
