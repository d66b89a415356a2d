/*
 * Shows a rating list fetched over HTTP, keeping the last Response in instance state so that a
 * recreated fragment reuses it instead of fetching again. The request object is kept across stops.
 * onStop clears its listener, and onStart hands the fragment back to it through attach together
 * with the response already held. When data arrives, setupAdapters wraps a RatingAdapter in an
 * EndlessRatingAdapter that is also given the full response. A button opens the drivers' ratings
 * screen.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.RatingRequest;
import com.cynorio.json.Rating;
import com.cynorio.json.Response;
import com.cynorio.ui.activity.DriversRatingsActivity;
import com.cynorio.ui.adapter.EndlessRatingAdapter;
import com.cynorio.ui.adapter.RatingAdapter;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RatingFragment extends BaseFragment implements HttpRequest.OnResponseListener<Response<Rating>> {

    private static final String RATING_STATE = "rating_state";

    private StickyListHeadersListView listView;

    private ProgressBar progressBar;

    private TextView emptyTextView;

    private Button driversRatingsButton;

    private Response<Rating> ratingResponse;

    private RatingRequest request;

    private RatingAdapter adapter;

    private EndlessRatingAdapter endlessRatingAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rating, container, false);
        listView = (StickyListHeadersListView) view.findViewById(android.R.id.list);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        emptyTextView = (TextView) view.findViewById(android.R.id.empty);
        driversRatingsButton = (Button) view.findViewById(R.id.rating_button_drivers_ratings);

        driversRatingsButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View v) {
                DriversRatingsActivity.start(getActivity());
            }
        });
        emptyTextView.setText(R.string.no_data_to_display);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // getParcelable returns null when nothing was saved under the key, which leads to a
            // fresh request below.
            ratingResponse = savedInstanceState.getParcelable(RATING_STATE);
        }

        // Only a saved response that has rows skips the network; a missing or empty one triggers
        // requestRating again.
        if (ratingResponse != null && ratingResponse.objects.size() > 0) {
            setupAdapters(ratingResponse);
        } else {
            requestRating();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (request != null) {
            // Reconnects this fragment to a request started earlier, passing it the response
            // already held; request stays null until requestRating has run.
            request.attach(this, ratingResponse);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when null, so a restore without data falls through to a new request.
        outState.putParcelable(RATING_STATE, ratingResponse);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (request != null) {
            // Clearing the listener keeps a response that arrives while stopped from touching this
            // fragment's views.
            request.setOnResponseListener(null);
        }
    }

    /**
     * Hides the progress bar and shows the empty text for a response with no rows, yet still
     * installs the adapters. The endless adapter receives both the wrapped adapter and the full
     * response.
     */
    private void setupAdapters(Response<Rating> ratingResponse) {
        this.ratingResponse = ratingResponse;

        progressBar.setVisibility(View.GONE);
        if (ratingResponse.objects.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
        }

        adapter = new RatingAdapter(getActivity(), this.ratingResponse.objects);
        endlessRatingAdapter = new EndlessRatingAdapter(getActivity(), adapter);
        endlessRatingAdapter.setRatingResponse(this.ratingResponse);
        listView.setAdapter(endlessRatingAdapter);
    }

    private void requestRating() {
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        request = new RatingRequest(app);
        request.setOnResponseListener(this);
        app.getRequestManager().execute(request);
    }

    @Override
    public void onResponse(Response<Rating> response) {
        // A null response is ignored, which leaves the progress bar showing.
        if (response != null) {
            setupAdapters(response);
        }
    }

    @Override
    public void onException(Exception exception) {
        // The toast uses the application context, so it does not need the fragment to still be
        // attached to an activity.
        Utils.makeToast(app, getString(R.string.unexpected_error));
        progressBar.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.VISIBLE);
    }

}
