/*
 * Records the server's notice that the work session opened. The car type id from the payload is
 * saved to preferences, or -1 when no known type matches, and then the session-opened flag is set.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.CarType;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

public class SessionOpenedHandler extends AbstractPacketHandler<SessionOpenedHandler.Data> {

    private static final String TAG = SessionOpenedHandler.class.getSimpleName();

    public SessionOpenedHandler(App app) {
        super(app, Data.class);
    }

    @Override
    public void handle(Data data) {
        CarType carType = CarType.getById(data.autoType);
        app.getPreferences().setCarType(carType != null ? carType.getId().longValue() : -1L);
        app.getPreferences().setSessionOpened(true);
    }

    @Message
    public static class Data {
        @Index(0)
        public String date;
        @Index(1)
        public int autoType;
    }

}
