/*
 * Polls driver states over HTTP once the socket has authenticated, and stops polling when the
 * connection state changes. The constructor registers with the app's event bus, which delivers
 * auth and connection-state events to the two onEvent handlers. An auth event cancels any existing
 * task and schedules a new FetchStatesTask on one shared Timer, first after 10 seconds and then
 * every 30 seconds. Each run marks every returned driver ready or not ready, then calls
 * DriverParking.notifyChanged once.
 */
package com.cynorio.driver;

import com.cynorio.App;
import com.cynorio.db.Driver;
import com.cynorio.db.DriverParking;
import com.cynorio.http.request.DriversStatesRequest;
import com.cynorio.json.DriverState;
import com.cynorio.socket.SocketEvents;
import com.cynorio.utils.TimeUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DriversStatesManager {

    private App app;
    /**
     * One Timer thread serves the manager for its whole life; only tasks are cancelled here, the
     * timer itself never is.
     */
    private final Timer timer;

    private TimerTask timerTask;

    public DriversStatesManager(App app) {
        this.app = app;
        app.getEventBus().register(this);

        timer = new Timer();
    }

    public void onEvent(SocketEvents.AuthEvent event) {
        scheduleFetchStates();
    }

    private void scheduleFetchStates() {
        // Cancelling first keeps at most one schedule alive, since a repeated auth event would
        // otherwise stack a second 30-second schedule.
        cancelFetchStates();
        // A new task instance is needed each time because a TimerTask cannot be scheduled again
        // once it has been scheduled or cancelled.
        timerTask = new FetchStatesTask(app);
        timer.schedule(timerTask, TimeUtils.secondsToMilliseconds(10), TimeUtils.secondsToMilliseconds(30));
    }

    public void cancelFetchStates(){
        if (timerTask != null) {
            // Cancel stops future runs only, so a run already in progress still finishes;
            // cancelling the same task twice is harmless.
            timerTask.cancel();
        }
    }

    public void onEvent(SocketEvents.ConnectionStateEvent event) {
        cancelFetchStates();
    }

    private static class FetchStatesTask extends TimerTask {

        private static final int DRIVER_READY_STATE = 1;
        private App app;

        FetchStatesTask(App app) {
            this.app = app;
        }

        @Override
        public void run() {

            DriversStatesRequest statesRequest = new DriversStatesRequest(app);
            try {

                List<DriverState> driverStates = statesRequest.request();
                for (DriverState driverState : driverStates) {
                    // Only state 1 marks the driver ready; any other value marks it not ready.
                    Driver.updateStatus(driverState.callSign, DRIVER_READY_STATE == driverState.state);
                }
                DriverParking.notifyChanged();

            } catch (Exception e) {
                // Catching every exception keeps the Timer thread alive, because an uncaught
                // exception would end it and its schedule; the next period simply retries.
                e.printStackTrace();
            }
        }
    }
}
