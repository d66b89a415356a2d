/*
 * Charges for distance and time together: every tariffed step adds its distance, and every time
 * tick adds paid time whatever the speed. Steps without a tariff add nothing.
 */
package com.cynorio.taximeter;

public class TimeAndDistanceCalcStrategy implements TaximeterCalcStrategy {
    @Override
    public void addDistance(Taximeter taximeter, Statement statement, double pathTravelled, double speed) {

        if (!statement.isTariff()) {
            return;
        }

        //check if distance > min price distance
        if (statement.isResetTimeInMinPrice(pathTravelled)) {
            // When the statement says this step passes the min-price distance, paid time is
            // replaced by its time in min price before the distance counts.
            statement.paidTime = statement.getTimeInMinPrice();
        }

        statement.distance += pathTravelled;

        if (statement.isPaidDistance()) {
            statement.paidDistance += pathTravelled;
        }

    }

    @Override
    public void addTime(Taximeter taximeter, Statement statement, double timeElapsed, double speed) {
        if (!statement.isTariff()) {
            return;
        }
        statement.paidTime += timeElapsed;
    }
}
