/*
 * Chat history rows, each holding text, a direction and a timestamp. getQuery returns an unordered
 * select for callers to refine.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.Date;

@Table(name = "ChatMessage")
public class ChatMessage extends Model {


    @Column(name = "text")
    public String text;
    @Column(name = "Type")
    public Type type;
    @Column(name = "MessageTime")
    public Date time;


    public static From getQuery() {
        return new Select().from(ChatMessage.class);
    }

    /**
     * Stamps the current time and saves before returning, so the result already has a row id.
     */
    public static ChatMessage create(String text, Type type) {
        ChatMessage msg = new ChatMessage();
        msg.text = text;
        msg.type = type;
        msg.time = new Date();
        msg.save();
        return msg;
    }

    public enum Type { INBOUND, OUTGOING }
}
