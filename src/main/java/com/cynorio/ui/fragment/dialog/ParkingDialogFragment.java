/*
 * Asks the driver to take or leave the parking whose id is passed in, and sends the choice to the
 * server as a TakeParkingPacket. onCreate loads the parking and, when it exists, the driver id
 * from the login preference, the allowed parking limit and how many parkings the driver already
 * holds. onCreateDialog offers leaving if the driver is already listed in this parking and taking
 * it otherwise. The parking id is sent as is to take the parking and negated to leave it.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.db.Parking;
import com.cynorio.socket.packet.TakeParkingPacket;
import com.cynorio.ui.view.DialogOnClickListener;
import com.cynorio.utils.Utils;

import java.util.List;

public class ParkingDialogFragment extends BaseDialogFragment {

    private static final String ID_ARG = "id_arg";

    /**
     * Set only when the parking exists; otherwise they keep their defaults and the dialog shows
     * just Cancel.
     */
    private int mDriverId;
    private int mMaxParks;
    private int mNumParked;
    private Parking mParking;
    private List<Parking> mParkings;

    public static void show(FragmentActivity activity, long id) {
        ParkingDialogFragment frag = newInstance(id);
        Utils.showDialog(frag, activity.getSupportFragmentManager());
    }

    public static ParkingDialogFragment newInstance(long id) {
        ParkingDialogFragment frag = new ParkingDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ID_ARG, id);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long id = getArguments().getLong(ID_ARG);
        mParking = Parking.getById(id);

        if (mParking != null) {
            // The login must be a numeric string, since Integer.parseInt throws on anything else.
            mDriverId = Integer.parseInt(app.getPreferences().getLogin());
            mMaxParks = app.getPreferences().getMaxAllowedParks();
            mParkings = Parking.getParkings(mDriverId);
            mNumParked = mParkings.size();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (mParking != null) {
            builder.setTitle(mParking.name);
        }

        builder.setNegativeButton(android.R.string.cancel, null);
        if (mParking != null) {
            if (mParking.getDriver(mDriverId) != null) {
                builder.setMessage(R.string.leave_parking);
                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A negated id tells the server to release this parking.
                                updateDriverParks(mParking.parkingId * (-1));
                            }
                        });
            } else {
                // Holding more parkings than the limit shows no message and no OK button. At
                // exactly the limit OK is shown but only displays a toast, and below it the take
                // request is sent: with a limit of 2, holding 2 shows the toast and holding 1
                // takes the parking.
                if (mNumParked <= mMaxParks) {
                    builder.setMessage(R.string.take_parking);
                    builder.setPositiveButton(android.R.string.yes, new DialogOnClickListener() {
                        @Override
                        public void onDebouncedClick(DialogInterface dialog, int which) {
                            if (mNumParked == mMaxParks) {
                                Utils.makeToast(getContext(), getString(R.string.exceeded_max_parking_limit));
                            } else {
                                updateDriverParks(mParking.parkingId);
                            }
                        }
                    });
                }
            }
        }

        return builder.create();
    }

    private void updateDriverParks(int parkingId) {
        app.getClient().send(new TakeParkingPacket(parkingId));
    }
}
