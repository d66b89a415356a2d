/*
 * Turns an incoming dispatcher message into an inbound chat entry. A text stored locally under the
 * message id takes precedence over the text carried in the packet, and an empty result is dropped.
 * The driver then gets a message popup unless the chat screen is already in the foreground, in
 * which case only a sound plays.
 */
package com.cynorio.socket.handler;

import android.text.TextUtils;

import com.cynorio.ActivityLifecycleObserver;
import com.cynorio.App;
import com.cynorio.db.ChatMessage;
import com.cynorio.db.DispatcherMessage;
import com.cynorio.socket.data.MessageData;
import com.cynorio.ui.activity.ChatActivity;
import com.cynorio.ui.activity.InboundMessageActivity;

public class MessageHandler extends AbstractPacketHandler<MessageData> {

	public MessageHandler(App app) {
        super(app, MessageData.class);
	}

    @Override
	public void handle(MessageData data) {
        int id = data.messageId;
        DispatcherMessage dispatcherMessage = DispatcherMessage.getById(id);

        String message;
        if (dispatcherMessage != null) {
            message = dispatcherMessage.text;
        } else {
            message = data.text;
        }

        if (!TextUtils.isEmpty(message)) {
            ChatMessage.create(message, ChatMessage.Type.INBOUND);
            if (isShowDialog()) {
                notifyDriver(message);
            } else {
                app.getSoundManager().playIcqSound();
            }
        }
    }

    private boolean isShowDialog() {
        ActivityLifecycleObserver observer = app.getActivityLifecycleObserver();
        // True when the tracked activity is not the chat screen or the app is in the background,
        // so the popup is skipped only while the chat is visible.
        return !(observer.getActivity() instanceof ChatActivity) || !observer.isActivityInForeground();
    }

    private void notifyDriver(String message) {
        runOnUiThread(new InboundMessageActivity.MessageActivityRunner(app, message));
    }
}
