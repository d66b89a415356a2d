package com.cynorio.taximeter;

/**
 * Charges either distance or idle time, weighted by speed. Below idle speed, a step's paid
 * distance is scaled down by getPercentOfIdleSpeed, and the elapsed time is scaled by one minus
 * that percent into idle time, so the two shares add up to the full step. Time is charged only for
 * distance-type statements and only once the tariff's idleDelay is passed. Statements without a
 * tariff add nothing.
 */
public class TimeOrDistanceCalcStrategy implements TaximeterCalcStrategy {
    @Override
    public void addDistance(Taximeter taximeter, Statement statement, double distance, double speed) {
        if (!statement.isTariff()) {
            return;
        }

        //check if distance > min price distance
        if (statement.isResetTimeInMinPrice(distance)) {
            statement.paidTime = statement.getTimeInMinPrice();
        }

        statement.distance += distance;

        if (statement.isPaidDistance()) {
            boolean overIdleSpeed = statement.isOverIdleSpeed(speed);
            // At or above idle speed, the whole distance is paid. Below it, only the idle-speed
            // fraction is paid.
            double distanceToAdd = !overIdleSpeed ? distance * statement.getPercentOfIdleSpeed(speed) : distance;
            statement.paidDistance += distanceToAdd;
        }
    }

    @Override
    public void addTime(Taximeter taximeter, Statement statement, double timeElapsed, double speed) {
        if (!statement.isTariff()) {
            return;
        }

        if (statement.isDistanceType()) {

            //moving above idle speed for 5 or more updates - reset idle time
            if (statement.overIdleSpeedCounter >= 5) {
                statement.idleTime = 0;
            }

            if (statement.isOverIdleSpeed(speed)) {
                statement.overIdleSpeedCounter++;
            } else {
                statement.overIdleSpeedCounter = 0;

                //idle time scaled by speed
                double timeToAdd = timeElapsed * (1 - statement.getPercentOfIdleSpeed(speed));

                //idle delay exceeded - pay the idle time accumulated so far
                if (statement.idleTime <= statement.tariff.idleDelay && statement.idleTime + timeToAdd > statement.tariff.idleDelay) {
                    statement.paidTime += statement.idleTime;
                }

                statement.idleTime += timeToAdd;

                // After the crossing, each further idle tick is paid in full.
                if (statement.idleTime > statement.tariff.idleDelay) {
                    statement.paidTime += timeToAdd;
                }
            }

        }
    }
}
