/*
 * Accumulates one billing segment's distance in metres and time in seconds under a tariff and an
 * optional zone, and prices them. Callers feed it through addTime and by updating distance and
 * paidDistance directly. The previous* values carry totals from earlier segments, so min-price
 * allowances and price bands continue where those segments left off. getSum adds the distance
 * price and the time price; because getTimePrice calls getPaidTime, pricing a statement can also
 * raise time.
 */
package com.cynorio.taximeter;

import com.cynorio.db.DistancePrice;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.db.TimePrice;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.TimeUtils;

public class Statement {
    /**
     * Used only to choose the calculation method when distance bands are priced.
     */
    Order order;

    TariffZone tariffZone;
    Tariff tariff;
    long startTime;
    long endTime;
    /**
     * Metres travelled in this segment, paid or not.
     */
    double distance;
    double time;
    double idleTime;
    /**
     * Seconds to bill, including any still covered by the min price.
     */
    public double paidTime;
    public double paidDistance;
    /**
     * Paid metres and seconds from earlier segments; the band walks start from these values.
     */
    double previousPaidDistance;
    double previousPaidTime;
    int overIdleSpeedCounter;
    /**
     * Metres and seconds from earlier segments, subtracted from the min-price allowances.
     */
    double previousDistance;
    double previousTime;

    public double getPreviousPaidDistance() {
        return previousPaidDistance;
    }

    public void setPreviousPaidDistance(double previousPaidDistance) {
        this.previousPaidDistance = previousPaidDistance;
    }

    public double getPreviousPaidTime() {
        return previousPaidTime;
    }

    public void setPreviousPaidTime(double previousPaidTime) {
        this.previousPaidTime = previousPaidTime;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public double getPreviousTime() {
        return previousTime;
    }

    public void setPreviousTime(double previousTime) {
        this.previousTime = previousTime;
    }

    public double getPreviousDistance() {
        return previousDistance;
    }

    public void setPreviousDistance(double previousDistance) {
        this.previousDistance = previousDistance;
    }

    public Statement() {
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void end() {
        endTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getTime() {
        return (int) time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * A zone price takes precedence over the tariff price; with neither, the result is 0.
     */
    public float getMinutePrice() {
        float pricePerMinute = 0;
        if (isTariffZone()) {
            pricePerMinute = getTariffZone().pricePerMinute;
        } else if (isTariff()) {
            pricePerMinute = tariff.pricePerMinute;
        }
        return pricePerMinute;
    }

    /**
     * Billable seconds are paidTime minus the remaining min-price allowance, floored at 0:
     * paidTime 700 with 600 s still included gives 100. Each call where that value exceeds time
     * adds 0.1 s to time.
     */
    public int getPaidTime() {
        double currentPaidTime = Math.max(paidTime - getTimeInMinPrice(), 0);
        if (currentPaidTime > time) {
            time += 0.1;
        }
        return (int) currentPaidTime;
    }

    public void setPaidTime(double paidTime) {
        this.paidTime = paidTime;
    }

    /**
     * With no distance bands, the price is the per-km price times the paid km, so 2.5 km at 30
     * gives 75.
     */
    public double getDistancePrice() {
        double distancePrice = 0;
        if (!isTariff()) {
            distancePrice = 0;
        } else if (tariff.getDistancePrices().isEmpty()) {
            double pricePerKm = getKilometerPrice();
            double previousPaidDistanceKm = DistanceUtils.mToKm(getPaidDistance());
            distancePrice = pricePerKm * previousPaidDistanceKm;
        } else {
            distancePrice = 0;
            // Bands are walked in 0.1 km steps from the previously paid km, so a partial step is
            // billed whole: 0.35 km starting from 0 visits 0, 0.1, 0.2 and 0.3, which charges 0.4
            // km.
            double fromKm = 0.1;
            double previousPaidDistanceKm = DistanceUtils.mToKm(previousPaidDistance);
            double currentPaidDistanceKm = DistanceUtils.mToKm(getPaidDistance());
            double totalDistanceKm = previousPaidDistanceKm + currentPaidDistanceKm;

            for (int step = 0; previousPaidDistanceKm + step * fromKm < totalDistanceKm; step++) {
                double i = previousPaidDistanceKm + step * fromKm;
                // The method comes from the order, then from its type, and is ALWAYS_ENABLED
                // without an order. Under either ONLY_TIME method no band matches, so every step
                // falls through to the per-km price.
                TaximeterCalcMethod calcMethod = (order != null ? (order.taximeterCalcMethod != null ? order.taximeterCalcMethod : order.type.taximeterWithPrice) : TaximeterCalcMethod.ALWAYS_ENABLED);
                boolean matched = false;
                for (DistancePrice price : tariff.getDistancePrices()) {
                    if (price.fromKm <= i && price.toKm > i
                            && calcMethod != TaximeterCalcMethod.ONLY_TIME_ENABLED
                            && calcMethod != TaximeterCalcMethod.ONLY_TIME_TRANSFERS_DISABLED) {
                        // A per-km band charges its rate for the step. A fixed band charges once,
                        // on the step that starts within 0.1 km of the band's start: a 0–1 km band
                        // at 50 adds 50 at step 0 and nothing at 0.1.
                        if (price.fixedPrice == 0) {
                            distancePrice += price.pricePerKm * fromKm;
                        } else {
                            if (price.fromKm <= i && price.fromKm + fromKm > i) {
                                distancePrice += price.fixedPrice;
                            }
                        }
                        matched = true;
                        break;
                    }
                }
                // Steps that fall outside every band use the zone or tariff per-km price.
                if (!matched) {
                    distancePrice += getKilometerPrice() * fromKm;
                }
            }
        }
        return distancePrice;
    }

    public double getTimePrice() {
        double timePrice = 0;
        if (!isTariff()) {
            timePrice = 0;
        } else if (tariff.getTimePrices().isEmpty()) {
            double pricePerMinute = getMinutePrice();
            double previousPaidTimeMinutes = TimeUtils.secondsToMinutes(getPaidTime());
            timePrice = pricePerMinute * previousPaidTimeMinutes;
        } else {
            timePrice = 0;
            // Time bands work like distance bands, in 0.5-minute steps, but without the
            // calculation-method check.
            double fromMinute = 0.5;
            double previousPaidTimeMinutes = TimeUtils.secondsToMinutes((int) previousPaidTime);
            double currentPaidTimeMinutes = TimeUtils.secondsToMinutes(getPaidTime());
            double totalTimeMinutes = previousPaidTimeMinutes + currentPaidTimeMinutes;

            for (double i = previousPaidTimeMinutes;
                    i < totalTimeMinutes;
                    i += fromMinute) {
                boolean matched = false;
                for (TimePrice price : tariff.getTimePrices()) {
                    if (price.fromMinute <= i && price.toMinute > i) {
                        if (price.fixedPrice == 0) {
                            timePrice += price.pricePerMinute * fromMinute;
                        } else {
                            if (price.fromMinute <= i && price.fromMinute + fromMinute > i) {
                                timePrice += price.fixedPrice;
                            }
                        }
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    timePrice += getMinutePrice() * fromMinute;
                }
            }
        }
        return timePrice;
    }

    public double getPaidDistance() {
        // Under TIME_OR_DISTANCE, a statement that isn't distance type bills no distance.
        return !isDistanceType() && isTimeOrDistanceAlgorithm() ? 0 : paidDistance;
    }

    public Tariff getTariff() {
        return tariff;
    }

    public void setTariff(Tariff tariff) {
        this.tariff = tariff;
    }

    /**
     * The zone charge is not included; getZoneCharge reports it separately.
     */
    public double getSum() {
        double distancePrice = getDistancePrice();
        double timePrice = getTimePrice();
        return distancePrice
                + timePrice;
    }

    public double getZoneCharge() {
        return isTariffZone() ? tariffZone.charge : 0;
    }

    boolean isOverIdleSpeed(double speed) {
        return isTariff() && speed > tariff.idleSpeed;
    }

    boolean isTariff() {
        return tariff != null;
    }

    double getPercentOfIdleSpeed(double speed) {
        // Speeds below 5 count as 0; otherwise the result is the ratio to the idle speed, so 10
        // against an idle speed of 20 gives 0.5.
        return speed < 5 ? 0 : isTariff() ? (speed / tariff.idleSpeed) : 0;
    }

    /**
     * Time always grows. Paid time grows here only under a tariff that isn't distance type and
     * uses TIME_OR_DISTANCE.
     */
    public void addTime(double seconds) {
        time += seconds;

        if (isTariff() && !isDistanceType()) {
            if (isTimeOrDistanceAlgorithm()) {
                paidTime += seconds;
            }
        }
    }

    // 0.000111 per km is a marker value for tariffs, not a real price
    public boolean isDistanceType() {
        // The marker check is needed because getKilometerPrice returns 0 for marker tariffs;
        // without the marker, any positive zone or tariff per-km price makes the statement
        // distance type.
        return isTariff() && tariff.pricePerKm == Tariff.ONLY_TIME_DISTANCE_PRICE || getKilometerPrice() > 0 ;
    }

    private boolean isTimeOrDistanceAlgorithm() {
        return isTariff() && tariff.algorithm == Tariff.Algorithm.TIME_OR_DISTANCE;
    }

    public float getKilometerPrice() {
        float pricePerKm = 0;
        // A marker tariff prices km at 0 even when a zone has its own per-km price.
        if (!(isTariff() && (tariff.pricePerKm == Tariff.ONLY_TIME_DISTANCE_PRICE))) {
            if (isTariffZone()) {
                pricePerKm = getTariffZone().pricePerKm;
            } else if (isTariff()) {
                pricePerKm = tariff.pricePerKm;
            }
        }
        return pricePerKm;
    }

    public boolean isTariffZone() {
        return getTariffZone() != null;
    }

    public TariffZone getTariffZone() {
        return tariffZone;
    }

    public void setTariffZone(TariffZone tariffZone) {
        this.tariffZone = tariffZone;
    }

    public boolean isPaidDistance() {
        // Distance becomes paid once it passes the remaining included distance, or, when
        // isMinPriceOperationOr(), once paidTime passes the included time. This reads tariff
        // directly, so a tariff must be set.
        return (tariff.isMinPriceOperationOr() ? (paidTime > getTimeInMinPrice()) : false) || distance > getDistanceInMinPrice();
    }

    int getTimeInMinPrice() {
        int timeInMinPrice = 0;
        if (isTariff()) {
            // Remaining included seconds: 5 included minutes with previousTime 120 gives 300 − 120
            // = 180, floored at 0.
            timeInMinPrice = (int) (TimeUtils.minutesToSeconds(tariff.minPriceIncludesMinutes) - previousTime);
            timeInMinPrice = timeInMinPrice > 0 ? timeInMinPrice : 0;
        }
        return timeInMinPrice;
    }

    double getDistanceInMinPrice() {
        double distanceInMinPrice = 0;
        if (isTariff()) {
            // Remaining included metres: 3 km with previousDistance 1200 gives 1800, floored at 0.
            distanceInMinPrice = DistanceUtils.kmToM(tariff.minPriceIncludesKms) - previousDistance;
            distanceInMinPrice = distanceInMinPrice > 0 ? distanceInMinPrice : 0;
        }
        return distanceInMinPrice;
    }

    public void setPaidDistance(double paidDistance) {
        this.paidDistance = paidDistance;
    }

    public boolean isResetTimeInMinPrice(double delta) {
        // Needs a tariff and applies only under the OR operation. Returns true when delta carries
        // distance across the included distance while paid time is still under the included time:
        // 1790 + 20 crosses 1800 with paidTime 100 below 180.
        return (tariff.isMinPriceOperationOr() ? (distance < getDistanceInMinPrice()) && (distance + delta > getDistanceInMinPrice()) && (paidTime < getTimeInMinPrice()) : false);
    }

    public long getEndTime() {
        // A statement that hasn't ended (endTime 0) reports the current time.
        return endTime > 0 ? endTime : System.currentTimeMillis();
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
