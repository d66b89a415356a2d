/*
 * Holds two ints, a call sign and a state, with no serialization annotations.
 */
package com.cynorio.json;

public class DriverState {

    public int callSign;
    public int state;

}
