/*
 * Msgpack ban status whose date arrives as a string and is parsed by TimeUtils.stringToDate on
 * every getDate call.
 */
package com.cynorio.socket.data;

import com.cynorio.utils.TimeUtils;

import java.util.Date;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class BanData {

    @Index(0)
    public boolean banned;

    @Index(1)
    private String date;

    public Date getDate() {
        return TimeUtils.stringToDate(date);
    }

}
