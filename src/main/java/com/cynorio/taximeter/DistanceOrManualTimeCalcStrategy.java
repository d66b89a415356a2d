/*
 * Accrues a statement's usage so that distance is paid only while the taximeter isn't idle and
 * time is paid only while it is idle. A statement without a tariff accrues nothing.
 */
package com.cynorio.taximeter;

public class DistanceOrManualTimeCalcStrategy implements TaximeterCalcStrategy {
    @Override
    public void addDistance(Taximeter taximeter, Statement statement, double distance, double speed) {
        if (statement.isTariff()) {
            statement.distance += distance;
            if (!taximeter.isIdle() && statement.isPaidDistance()) {
                statement.paidDistance += distance;
            }
        }
    }

    @Override
    public void addTime(Taximeter taximeter, Statement statement, double time, double speed) {
        if(statement.isTariff() && taximeter.isIdle() ) {
            statement.paidTime += time;
        }
    }
}
