/*
 * Base for socket packet handlers. The body of a ServerPacket is decoded with MessagePack, using
 * the data class or the template given at construction, and passed to the subclass's typed handle.
 * It also offers string lookup and posting of runnables to the main thread.
 */
package com.cynorio.socket.handler;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.cynorio.App;
import com.cynorio.socket.packet.ServerPacket;

import org.msgpack.MessagePack;
import org.msgpack.template.Template;

public abstract class AbstractPacketHandler<T> {
    private final String TAG;
    App app;
    private Class<T> dataClass;
    private Template<T> template;
    private MessagePack messagePack = new MessagePack();

    public AbstractPacketHandler(App app) {
        this.app = app;
        TAG = this.getClass().getSimpleName();
    }

    public AbstractPacketHandler(App app, Class<T> dataClass) {
        this(app);
        this.dataClass = dataClass;
    }

    public AbstractPacketHandler(App app, Template<T> template) {
        this(app);
        this.template = template;
    }

    public abstract void handle(T data);

    public void handle(ServerPacket packet) {
        // A handler built only with the App constructor has neither a class nor a template, so its
        // packets are dropped.
        if (dataClass == null && template == null) {
            return;
        }

        try {
            if (packet.getBody().length == 0) {
                // An empty body reaches the subclass as null data rather than being decoded.
                handle((T) null);
            } else {
                T data;
                // The data class is preferred when both are set; only one constructor sets either.
                if(dataClass != null){
                    data = messagePack.read(packet.getBody(), dataClass);
                }else{
                    data = messagePack.read(packet.getBody(), template);
                }
                handle(data);
            }
        } catch (Exception e) {
            Log.e(TAG, "handle", e);
            Crashlytics.logException(e);
        }
    }

    String getString(int resId) {
        return app.getString(resId);
    }

    void runOnUiThread(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }
}
