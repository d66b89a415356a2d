/*
 * Pricing contract fed accepted GPS distance and elapsed seconds for the current statement.
 */
package com.cynorio.taximeter;

public interface TaximeterCalcStrategy {
    void addDistance(Taximeter taximeter, Statement statement, double distance, double lastSpeed);
    void addTime(Taximeter taximeter, Statement statement, double time, double lastSpeed);
}
