/*
 * Reacts to the server's answer to a parking request: success is silent, while the error and
 * blocked results both show the same not-allowed toast.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.utils.Utils;

public class TakeParkingHandler extends AbstractPacketHandler<Byte> {

    private static final byte RESULT_OK = 1;
    private static final byte RESULT_ERROR = 2;
    private static final byte RESULT_BLOCKED = 3;

    private static final String TAG = TakeParkingHandler.class.getSimpleName();

    public TakeParkingHandler(App app) {
        super(app, Byte.class);
    }

    @Override
    public void handle(Byte data) {
        // Result bytes that match no case are ignored.
        switch (data) {
            case RESULT_OK:
                break;
            case RESULT_ERROR:
            case RESULT_BLOCKED:
                Utils.makeToast(app, getString(R.string.action_not_allowed));
                break;
        }
    }

}
