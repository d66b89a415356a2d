/*
 * Message rows keyed by the server MessageId, built from socket MessageData.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.MessageData;

@Table(name = "Messages")
public class Message extends Model {

    /**
     * A save with an existing MessageId replaces the stored row instead of failing.
     */
    @Column(name = "MessageId", unique = true , onUniqueConflict = Column.ConflictAction.REPLACE)
    public int      messageId;
    @Column(name = "MessageText")
    public String   text;

    public Message() {}

    public Message(MessageData msg) {
        this.messageId      = msg.messageId;
        this.text           = msg.text;
    }

    public static void deleteAll() {
        new Delete().from(Message.class).execute();
    }

    /**
     * Returns null when no row has that MessageId.
     */
    public static Message getById(int messageId) {
        return new Select().from(Message.class)
                        .where("MessageId = ?", messageId)
                        .executeSingle();
    }

    /**
     * Shows the message text, null if unset.
     */
    @Override
    public String toString() {
        return text;
    }
}
