/*
 * Watches a socket connection for idleness from one daemon thread. onConnected resets the read and
 * write clocks and starts a check that runs one second after each previous run ends; onRead and
 * onWrite only stamp the time, and onDisconnected stops the check. Each check reads the idle
 * timeout from preferences. It reconnects the client when nothing was read for twice that span,
 * and otherwise sends an ack when nothing was written and no ack was sent for one span. The three
 * timestamps are volatile because the socket callbacks and the check thread share them, while the
 * scheduled task is guarded by the object's lock.
 */
package com.cynorio.socket;

import android.util.Log;

import com.cynorio.App;
import com.cynorio.socket.packet.AckPacket;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the connection alive: sends an ack when nothing has been written for the idle timeout,
 * reconnects when nothing has been read for twice that long.
 */
public class IdleHandler {

    private static final String TAG = IdleHandler.class.getSimpleName();

    private static final int DEFAULT_IDLE_TIMEOUT = 30; // seconds
    /**
     * Milliseconds from the end of one check to the start of the next.
     */
    private static final long CHECK_PERIOD = 1000;

    private final App app;
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> checkTask;

    private volatile long lastRead;
    private volatile long lastWrite;
    /**
     * Time of the last ack sent by check; it is zero after connecting, so the first idle span can
     * send an ack at once.
     */
    private volatile long lastAck;

    public IdleHandler(App app) {
        this.app = app;
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "socket-idle");
                // Daemon, so the idle thread never keeps the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public synchronized void onConnected(final Client client) {
        long now = System.currentTimeMillis();
        lastRead = now;
        lastWrite = now;
        lastAck = 0;
        // Cancelling first keeps at most one check running when onConnected is called again
        // without a disconnect in between.
        cancelCheck();
        checkTask = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                check(client);
            }
        }, CHECK_PERIOD, CHECK_PERIOD, TimeUnit.MILLISECONDS);
    }

    public void onRead(Client client) {
        lastRead = System.currentTimeMillis();
    }

    public void onWrite(Client client) {
        lastWrite = System.currentTimeMillis();
    }

    public synchronized void onDisconnected(Client client) {
        cancelCheck();
    }

    private void check(Client client) {
        long timeout = getIdleTimeout();
        long now = System.currentTimeMillis();

        // With the 30-second default, timeout is 30000 ms, so a reconnect happens once 60000 ms
        // pass without a read.
        if (now - lastRead >= 2 * timeout) {
            Log.w(TAG, "Nothing read for " + (now - lastRead) + " ms, reconnecting");
            // check runs on the executor thread, so the lock is taken to clear checkTask against
            // concurrent onConnected or onDisconnected calls; the check stops before reconnecting,
            // and a later onConnected starts a new one.
            synchronized (this) {
                cancelCheck();
            }
            client.reconn();
            return;
        }

        // Both spans must pass, and lastAck caps acks at one per timeout span whether or not
        // lastWrite moves; with 30000 ms and no other writes, an ack goes out about every 30
        // seconds.
        if (now - lastWrite >= timeout && now - lastAck >= timeout) {
            lastAck = now;
            client.send(new AckPacket());
        }
    }

    private long getIdleTimeout() {
        int seconds = app.getPreferences().getIdleTimeout();
        // A zero or negative preference falls back to 30 seconds.
        if (seconds <= 0) {
            seconds = DEFAULT_IDLE_TIMEOUT;
        }
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    private void cancelCheck() {
        if (checkTask != null) {
            // Passing false lets a check that is already running finish rather than interrupting
            // it.
            checkTask.cancel(false);
            checkTask = null;
        }
    }
}
