/*
 * Anything the socket client can send turns itself into the bytes to write, and that conversion
 * may fail with an IOException.
 */
package com.cynorio.socket;

import java.io.IOException;

public interface Packet {

    byte[] toByteArray() throws IOException;

}
