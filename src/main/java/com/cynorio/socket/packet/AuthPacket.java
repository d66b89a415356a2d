/*
 * Builds the login request from the saved credentials, config version, device id and app version.
 * The packet is its own payload, so msgpack writes these five fields in index order.
 */
package com.cynorio.socket.packet;

import com.cynorio.App;
import com.cynorio.preferences.Preferences;
import com.cynorio.utils.Utils;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class AuthPacket extends ClientPacket<AuthPacket> {

    public static final byte RESULT_CODE_OK = 1;
    public static final byte RESULT_CODE_FAILED = 2;
    public static final byte RESULT_CODE_ALREADY_AUTHENTICATED = 3;

    @Index(0)
    public String login;        // login
    @Index(1)
    public String password;     // password
    @Index(2)
    public int confVersion;     // config version
    @Index(3)
    public int devId;           // device id
    /**
     * The initializer value is replaced in the constructor by the installed application version.
     */
    @Index(4)
    public int appVersion = 1;  // app version

    public AuthPacket(App app) {
        Preferences preferences = app.getPreferences();
        login = preferences.getLogin();
        password = preferences.getPassword();
        devId = Utils.getDeviceId(app);
        confVersion = preferences.getVersion();
        appVersion = Utils.getApplicationVersion(app);
    }

    /**
     * Returning this makes ClientPacket.getBody serialize the annotated fields of this object.
     */
    @Override
    public AuthPacket getData() {
        return this;
    }

    @Override
    public byte getCode() {
        return PacketCode.AUTH_PACKET_CODE;
    }

}
