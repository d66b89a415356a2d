/*
 * Meters a ride as a list of Statement segments, each holding time and distance under one tariff
 * and zone, and charges them through a strategy picked by the tariff's algorithm. Two sources feed
 * the current statement under this object's lock: a 500 ms timer adding wall time and saving state
 * every 10 counted seconds, and GPS fixes filtered by accuracy and speed. start resets, sets the
 * tariff, then registers for locations and starts the timer; stop undoes that. Tariff or zone
 * changes re-label, open or merge statements, and every total is a sum over the list.
 */
package com.cynorio.taximeter;

import android.location.Location;
import android.util.Log;

import com.activeandroid.Model;
import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.location.GPSLocation;
import com.cynorio.location.LocationManager;
import com.cynorio.location.LocationUtils;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Taximeter implements LocationManager.LocationChangeListener {

    private static final String TAG = Taximeter.class.getSimpleName();

    /**
     * Fixes closer than this to the reference fix neither move it nor add distance, so small GPS
     * jitter builds up until it crosses 30 m.
     */
    private static final float MIN_DISTANCE = 30; // in meters
    /**
     * A fix whose implied speed from the reference exceeds this, e.g. 50 m in 1 s = 180 km/h, is
     * dropped whole.
     */
    private static final float MAX_SPEED = 150; // in km/h
    private static final float MAX_DISTANCE = 300; // in meters
    /**
     * Largest accepted accuracy radius in meters; see isLocation.
     */
    private static final float MIN_ACCURACY = 100;
    /**
     * Below this distance a tariff or zone change re-labels the current statement instead of
     * opening a new one.
     */
    private static final int MIN_STATEMENT_DISTANCE = 200; // in meters

    /**
     * Status codes kept in status; PAUSED and STARTED both count as running.
     */
    public interface Status {
        int NONE = 0;
        int STARTED = 1;
        int STOPPED = 2;
        int PAUSED = 3;
    }

    private Tariff tariff;
    private TariffZone tariffZone;
    private transient Timer timer;
    private transient List<TaximeterUpdateListener> taximeterUpdateListeners = new ArrayList<>();
    private List<Statement> statements = new ArrayList<>();
    private transient LocationBuffer locationBuffer = new LocationBuffer();
    /**
     * Reference fix for distance: it advances only after a move of at least MIN_DISTANCE, while
     * its time is refreshed on every accepted fix. Null after start, resume or stop, and while
     * null the timer charges time itself.
     */
    private Location lastLocation;
    private int status = Status.NONE;
    /**
     * Zero means unset; getLastUpdateTime then reports the current time, so the first timer tick
     * adds no seconds.
     */
    private long lastUpdateTime;
    private boolean idle;
    /**
     * Statement being charged; addStatement appends a new one to statements and makes it current.
     */
    private transient Statement statement;
    private int totalFreeWaitTime = 0;
    /**
     * One strategy per tariff algorithm, looked up by tariff.algorithm on each charge.
     */
    private Map<Tariff.Algorithm, TaximeterCalcStrategy> calcStrategies = new HashMap<>();
    private transient boolean updatesRequested;
    private App app;
    private transient LocationManager locationManager;

    public Taximeter(App app, LocationManager locationManager) {
        calcStrategies.put(Tariff.Algorithm.TIME_AND_DISTANCE, new TimeAndDistanceCalcStrategy());
        calcStrategies.put(Tariff.Algorithm.TIME_OR_DISTANCE, new TimeOrDistanceCalcStrategy());
        calcStrategies.put(Tariff.Algorithm.DISTANCE_OR_MANUAL_TIME, new DistanceOrManualTimeCalcStrategy());
        this.app = app;
        this.locationManager = locationManager;
    }

    /**
     * Holds the lock so timer ticks and fixes wait until TaximeterHelper has restored the state.
     */
    public synchronized void restore() {
        TaximeterHelper.restoreTaximeterState(app, this);
    }

    /**
     * Clears the reference fix so the first fix is not measured against a stale one;
     * updatesRequested keeps registration to one.
     */
    public void startUpdates() {
        lastLocation = null;
        if (!updatesRequested) {
            updatesRequested = true;
            locationManager.addLocationChangeListener(this);
        }
    }

    private boolean needAddStatements() {
        if (isTariff(tariff)) {
            int speed = getSpeed();
            if (speed < tariff.idleSpeed && totalFreeWaitTime < tariff.idleDelay) {
                totalFreeWaitTime += getSecondsFromLastUpdate();
                return false;
            } else if (speed < tariff.idleSpeed && totalFreeWaitTime >= tariff.idleDelay) {
                totalFreeWaitTime += getSecondsFromLastUpdate();
            } else {
                totalFreeWaitTime = 0;
            }
        }

        return true;
    }

    /**
     * Starts the timer that adds elapsed time and periodically saves the taximeter state
     */
    void startTimer() {
        timer = new Timer();
        // Starts at once and repeats every 500 ms; each tick notifies listeners, adds the seconds
        // since the previous tick and stamps the update time, all under the lock shared with
        // location handling.
        timer.scheduleAtFixedRate(new TimerTask() {

            // Total at the last save; ticks come twice a second, so the same whole-second total
            // can be seen twice and this keeps it from saving twice.
            private int lastTime = 0;

            @Override
            public void run() {
                synchronized (Taximeter.this) {
                    onTaximeterUpdate();
                    addTime(getSecondsFromLastUpdate());
                    setLastUpdateTime();

                    int time = getTime();
                    if (time > lastTime && time % 10 == 0) {
                        TaximeterHelper.saveTaximeterState(app, Taximeter.this);
                        lastTime = time;
                    }
                }
            }
        }, 0, 500);
    }

    /**
     * Callbacks go through Utils.runOnUiThread; listeners receive this Taximeter and read its
     * current values.
     */
    private void onTaximeterUpdate() {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener taximeterUpdateListener : taximeterUpdateListeners) {
                    taximeterUpdateListener.onTaximeterUpdate(Taximeter.this);
                }
            }
        });
    }

    /**
     * Timer path: wall time is counted into the statement whenever not paused, but charged through
     * the strategy, with speed 0, only while there is no reference fix; once fixes arrive,
     * onLocationChanged charges time instead.
     */
    private void addTime(double seconds) {
        if (!isPause() && isStatement()) {
            statement.addTime(seconds);
            if (lastLocation == null && isTariff(tariff)) {
                calcStrategies.get(tariff.algorithm).addTime(this, statement, seconds, 0);
            }
        }
    }

    /**
     * Seconds since the last timer stamp; 0 before any stamp.
     */
    public double getSecondsFromLastUpdate() {
        return TimeUtils.millisecondsToSeconds(System.currentTimeMillis() - getLastUpdateTime());
    }

    public void setLastUpdateTime() {
        this.lastUpdateTime = System.currentTimeMillis();
    }

    public int getTime() {
        int time = 0;
        for (Statement statement : statements) {
            time += statement.getTime();
        }
        return time;
    }

    public long getLastUpdateTime() {
        return (lastUpdateTime == 0) ? System.currentTimeMillis() : lastUpdateTime;
    }

    public boolean isRunning() {
        return isPause() || isStarted();
    }

    public boolean isPause() {
        return getStatus() == Status.PAUSED;
    }

    public boolean isStarted() {
        return getStatus() == Status.STARTED;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        onTaximeterStatusChanged(status);
    }

    public boolean isIdle() {
        return idle;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
        onTaximeterIdleChanged(idle);
    }

    public TariffZone getTariffZone() {
        return tariffZone;
    }

    /**
     * Below MIN_STATEMENT_DISTANCE the current statement takes the new zone, otherwise a new
     * statement opens for the order. Example: at 150 m a move from zone A to B turns it into a B
     * statement; at 250 m a B statement starts after the A one. Listeners hear the new zone, or
     * the tariff when the zone is cleared.
     */
    public synchronized void setTariffZone(TariffZone tariffZone, Order order) {
        this.tariffZone = tariffZone;

        // Nothing happens without a tariff, without a current statement, or when the zone equals
        // the statement's.
        if (isTariff(tariff) && isStatement() && isTariffZoneChanged()) {
            if (isChangeStatementTariffZone()) {
                statement.setTariffZone(getTariffZone());
            } else {
                addStatement(order);
            }
            mergeStatements();

            if (this.tariffZone != null) {
                onTariffZoneChanged(this.tariffZone);
            } else {
                onTariffChanged(tariff);
            }
        }
    }

    private void onTariffChanged(final Tariff tariff) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            for (TaximeterUpdateListener taximeterUpdateListener : taximeterUpdateListeners) {
                    taximeterUpdateListener.onTariffChanged(tariff);
                }
            }
        });
    }

    private void onTariffZoneChanged(final TariffZone tariffZone) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener taximeterUpdateListener : taximeterUpdateListeners) {
                    taximeterUpdateListener.onTariffZoneChanged(tariffZone);
                }
            }
        });
    }

    /**
     * Setting tariff and zone and then calls merge statements
     */
    public synchronized void setTariffAndZone(Tariff tariff, TariffZone tariffZone) {
        // Unlike setTariff, this neither opens nor re-labels a statement; only the merge may
        // change the list.
        this.tariff = tariff;
        this.tariffZone = tariffZone;
        mergeStatements();
    }

    /**
     * If the current and the previous statements have the same tariff and equal
     * (but not identical) tariff zones, merges the current statement into the previous one.
     */
    private void mergeStatements() {
        int statementsCount = statements.size();

        // The current statement is taken to be last in the list, with its predecessor at size
        // minus 2.
        if (isStatement() && statementsCount != 1) {
            Statement previousStatement = statements.get(statementsCount - 2);
            // Tariffs must be equal or null on each side; zones must be distinct objects that are
            // equal, so two null zones never merge, nor a null with a non-null by the equals
            // contract.
            if ((!isTariff(previousStatement.getTariff()) || previousStatement.getTariff().equals(statement.getTariff())) &&
                    (!isTariff(statement.getTariff()) || statement.getTariff().equals(previousStatement.getTariff())) &&
                    (previousStatement.getTariffZone() != statement.getTariffZone() &&
                            (previousStatement.getTariffZone() == null || previousStatement.getTariffZone().equals(statement.getTariffZone())) &&
                            (statement.getTariffZone() == null || statement.getTariffZone().equals(previousStatement.getTariffZone())))) {
                // The current statement's totals are folded into the previous one, which becomes
                // current again, so overall totals stay the same.
                previousStatement.setDistance(previousStatement.getDistance() + statement.getDistance());
                previousStatement.setTime(previousStatement.getTime() + statement.getTime());
                previousStatement.setPaidDistance(previousStatement.getPaidDistance() + statement.getPaidDistance());
                previousStatement.setPaidTime(previousStatement.getPaidTime() + statement.getPaidTime());

                statements.remove(statement);
                statement = previousStatement;
            }
        }
    }

    @SuppressWarnings("all")
    private boolean isStatement() {
        return statement != null;
    }

    public static boolean isTariff(Tariff tariff) {
        return tariff != null;
    }

    @SuppressWarnings("all")
    private void setEndTime() {
        if (isStatement()) {
            statement.end();
        }
    }

    @SuppressWarnings("all")
    private void setStartTime() {
        if (isStatement()) {
            statement.start();
        }
    }

    public float getZonesCharge() {
        float zoneCharge = 0;
        for (Statement statement : statements) {
            zoneCharge += statement.getZoneCharge();
        }
        return zoneCharge;
    }

    public List<Statement> getStatements() {
        return statements;
    }

    public void setStatements(List<Statement> statements) {
        this.statements = statements;
    }

    public void addTaximeterUpdateListener(TaximeterUpdateListener taximeterUpdateListener) {
        taximeterUpdateListeners.add(taximeterUpdateListener);
    }

    public void removeTaximeterUpdateListener(TaximeterUpdateListener taximeterUpdateListener) {
        taximeterUpdateListeners.remove(taximeterUpdateListener);
    }

    /**
     * stopAndReset leaves one empty statement and setTariff labels or replaces it; only with a
     * statement present do updates, the timer and the start stamp begin.
     */
    public synchronized void start(Tariff tariff, Order order) {
        stopAndReset();
        setTariff(tariff, order);
        if (isStatement()) {
            startUpdates();
            startTimer();
            setStatus(Status.STARTED);
            setStartTime();
            onTaximeterUpdate();
        }
    }

    /**
     * Statements are kept, so totals can still be read after stopping.
     */
    public synchronized void stop() {
        stopUpdates();
        stopTimer();
        setEndTime();
        setStatus(Status.STOPPED);
        onTaximeterUpdate();
    }

    /**
     * Listeners see STOPPED and then NONE.
     */
    public void stopAndReset() {
        stop();
        reset();
    }

    /**
     * Resuming clears the reference fix so the next fix starts a fresh measurement and the timer
     * charges time until then; state is saved at once either way.
     */
    public synchronized void pause(boolean pause) {
        if (pause) {
            setStatus(Status.PAUSED);
        } else {
            lastLocation = null;
            setStatus(Status.STARTED);
        }
        onTaximeterUpdate();
        TaximeterHelper.saveTaximeterState(app, Taximeter.this);
    }

    private void onTaximeterStatusChanged(final int status) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener taximeterUpdateListener : taximeterUpdateListeners) {
                    taximeterUpdateListener.onStatusChanged(status);
                }
            }
        });
    }

    private void onTaximeterIdleChanged(final boolean idle) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener taximeterUpdateListener : taximeterUpdateListeners) {
                    taximeterUpdateListener.onIdleChanged(idle);
                }
            }
        });
    }

    /**
     * Returns to a single empty statement with no tariff and clears the saved state; statements
     * created while clearing zone and tariff are discarded by resetStatements.
     */
    public synchronized void reset() {
        setStatus(Status.NONE);
        locationBuffer.clear();
        lastLocation = null;
        lastUpdateTime = 0;
        setIdle(false);
        setTariffZone(null, null);
        setTariff(null, null);
        resetStatements();
        app.getPreferences().saveTaximeterState(null);
    }

    /**
     * Keeps a current statement present: the list is cleared and one fresh statement with the
     * current tariff and zone is added.
     */
    public synchronized void resetStatements() {
        statements.clear();
        addStatement(null);
        onTaximeterUpdate();
    }

    /**
     * Example: fixes 10 m, 20 m and 35 m from the reference, one second apart, each charge 1 s,
     * and only the third adds 35 m and becomes the new reference.
     */
    @Override
    public synchronized void onLocationChanged(Location location) {
        GPSLocation gpsLocation = new GPSLocation(location);
        if (isLocation(gpsLocation)) {
            float distance = LocationUtils.getDistance(gpsLocation, lastLocation);
            float time = LocationUtils.getTime(gpsLocation, lastLocation);
            // Location speeds are in m/s; times 3.6 gives km/h.
            float speed = LocationUtils.getSpeed(gpsLocation, lastLocation) * 3.6F;
            Log.d(TAG, String.format("%s distance: %f time: %f speed: %f", gpsLocation.toString(), distance, time, speed));
            if (speed > MAX_SPEED) {
                // Rejected fixes touch neither the reference nor the buffer.
                return;
            }
            // The computed speed is stored back in m/s, so the buffer and the charge use one
            // value.
            if (!gpsLocation.hasSpeed()) {
                gpsLocation.setSpeed(speed / 3.6F);
            }
            speed = gpsLocation.getSpeed() * 3.6F;
            addTime(time, speed);
            if (lastLocation == null || distance >= MIN_DISTANCE) {
                lastLocation = gpsLocation;
                onDistanceChanged(distance, speed);
            }
            if (lastLocation != null) {
                // The next time delta then starts at this fix, while distance is still measured
                // from the reference position.
                lastLocation.setTime(gpsLocation.getTime());
            }
            locationBuffer.add(gpsLocation);
        }
    }

    /**
     * Accuracy is a radius in meters, larger being worse, so fixes up to 100 m pass.
     */
    public boolean isLocation(Location location) {
        return location.getAccuracy() <= MIN_ACCURACY;
    }

    /**
     * Running totals are read before the new statement is added, so its previous values cover
     * exactly the earlier statements; the old one is ended first and the new one started last.
     */
    public synchronized void addStatement(Order order) {
        setEndTime();
        statement = new Statement();
        statement.setOrder(order);
        statement.setTariff(getTariff());
        statement.setTariffZone(getTariffZone());
        statement.setPreviousDistance(getDistance());
        statement.setPreviousPaidDistance(getPaidDistance());
        statement.setPreviousTime(getTime());
        statement.setPreviousPaidTime(getPaidTime());
        statements.add(statement);
        setStartTime();
    }

    private void onDistanceChanged(float distance, float speed) {
        // Moving faster than 20 km/h while paused resumes the meter and clears idle.
        if (isPause() && isTariff(tariff) && speed > 20.0F) {
            pause(false);
            setIdle(false);
        }

        if (!isPause() && isStatement() && isTariff(tariff)) {
            calcStrategies.get(tariff.algorithm).addDistance(this, statement, distance, speed);
        }
    }

    /**
     * If the distance of the current statement is less than MIN_STATEMENT_DISTANCE
     * then the statement tariff zone is changed instead of creating a new statement.
     * @return true if must change statement tariff zone and false if must create a new statement.
     */
    private boolean isChangeStatementTariffZone() {
        return statement.getDistance() < MIN_STATEMENT_DISTANCE;
    }

    /**
     * True when the meter's zone differs from the statement's, including a switch to or from no
     * zone; both null is no change.
     */
    private boolean isTariffZoneChanged() {
        return (getTariffZone() != null && !getTariffZone().equals(statement.getTariffZone())) ||
                (getTariffZone() == null && statement.getTariffZone() != null);
    }

    private synchronized void addTime(double seconds, double lastSpeed) {
        // A delta larger than the whole counted time, e.g. 60 s between fixes when only 5 s are
        // counted, is skipped, not charged.
        if (seconds > getTime()) {
            return;
        }

        if (!isPause() && isStatement() && isTariff(tariff)) {
            calcStrategies.get(tariff.algorithm).addTime(this, statement, seconds, lastSpeed);
        }
    }

    public double getDistance() {
        double distance = 0;
        for (Statement statement : statements) {
            distance += statement.getDistance();
        }
        return distance;
    }

    public double getMinPrice() {
        double minPrice = 0;
        if (isTariff(getTariff())) {
            minPrice = getTariff().minPrice;
        }
        return minPrice;
    }

    public Tariff getTariff() {
        return tariff;
    }

    /**
     * Clearing the zone first lets setTariffZone split or re-label against the new tariff before
     * the statement itself is handled.
     */
    public synchronized void setTariff(Tariff tariff, Order order) {
        this.tariff = tariff;
        // Reset tariff zone
        setTariffZone(null, order);

        // Uses the trip's total distance, not the statement's: 150 m in the current statement
        // after 300 m earlier still opens a new one.
        if (getDistance() > MIN_STATEMENT_DISTANCE || !isStatement()) {
            addStatement(order);
        } else {
            statement.setTariff(this.tariff);
        }

        mergeStatements();
        Model.notifyChanged(Tariff.class);
    }

    /**
     * Each statement gets the order attached before its sum is read.
     */
    public double getStatementsPrice(Order order) {
        double price = 0;
        for (Statement statement : statements) {
            statement.setOrder(order);
            price += statement.getSum();
        }
        return price;
    }

    /**
     * Start charge comes from the first statement's zone and end charge from the last's; 0 without
     * a zone or statements.
     */
    public float getStartCharge() {
        float startCharge = 0;
        if (statements.size() > 0) {
            TariffZone tariffZone = statements.get(0).getTariffZone();
            if (tariffZone != null) {
                startCharge = tariffZone.startCharge;
            }
        }
        return startCharge;
    }

    public float getEndCharge() {
        float endCharge = 0;
        if (statements.size() > 0) {
            TariffZone tariffZone = statements.get(statements.size() - 1).getTariffZone();
            if (tariffZone != null) {
                endCharge = tariffZone.endCharge;
            }
        }
        return endCharge;
    }

    public int getPaidTime() {
        int time = 0;
        for (Statement statement : statements) {
            time += statement.getPaidTime();
        }
        return time;
    }

    public double getPaidDistance() {
        double distance = 0;
        for (Statement statement : statements) {
            distance += statement.getPaidDistance();
        }
        return distance;
    }

    /**
     * Unregisters only if registered; clearing the reference makes a later start measure afresh.
     */
    public void stopUpdates() {
        lastLocation = null;
        if (updatesRequested) {
            locationManager.removeLocationChangeListener(this);
            updatesRequested = false;
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public int getSpeed() {
        // Buffered speed is in m/s; the cast truncates, e.g. 4.9 m/s gives 17 km/h.
        return (int) (locationBuffer.speed() * 3.6f);
    }

    /**
     * Replaces the current statement without touching the list.
     */
    public synchronized void setCurrentStatement(Statement statement) {
        this.statement = statement;
    }

    public double getTimePrice() {
        double price = 0;
        for (Statement statement : statements) {
            price += statement.getTimePrice();
        }
        return price;
    }

    public double getDistancePrice() {
        double price = 0;
        for (Statement statement : statements) {
            price += statement.getDistancePrice();
        }
        return price;
    }

    public long getStartTime() {
        return statements.size() > 0 ? statements.get(0).getStartTime() : 0;
    }

    public long getEndTime() {
        return statements.size() > 0 ? statements.get(statements.size() - 1).getEndTime() : 0;
    }
}
