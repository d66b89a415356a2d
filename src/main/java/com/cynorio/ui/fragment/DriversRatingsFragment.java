/*
 * Lists driver ratings in a sticky-header list, backed by a DriversRatingsRequest response that is
 * kept in the saved-state bundle. On creation a restored response with at least one item is shown
 * directly; otherwise a request is sent with the progress bar showing. setupAdapters stores the
 * response and wraps a DriverRatingAdapter in an EndlessDriverRatingAdapter, which also receives
 * the whole Response, then installs the wrapper on the list. The request's listener is cleared in
 * onStop and re-attached in onStart with the current response. An error shows a toast and the
 * empty text.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.http.request.DriversRatingsRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.DriverRating;
import com.cynorio.json.Response;
import com.cynorio.ui.adapter.DriverRatingAdapter;
import com.cynorio.ui.adapter.EndlessDriverRatingAdapter;
import com.cynorio.utils.Utils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DriversRatingsFragment extends BaseFragment implements HttpRequest.OnResponseListener<Response<DriverRating>> {

    /**
     * Bundle key for the parcelled ratings response.
     */
    private static final String RATINGS_STATE = "ratings_state";

    private StickyListHeadersListView listView;
    private DriverRatingAdapter adapter;
    private EndlessDriverRatingAdapter endlessAdapter;
    private TextView emptyTextView;
    private ProgressBar progressBar;
    private DriversRatingsRequest request;
    /**
     * Latest response; it is saved on state save and used to skip a new request on recreation.
     */
    private Response<DriverRating> ratingsResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (StickyListHeadersListView) view.findViewById(android.R.id.list);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        emptyTextView = (TextView) view.findViewById(android.R.id.empty);
        // The text is set once here, and later code only toggles the view's visibility.
        emptyTextView.setText(R.string.no_data_to_display);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            ratingsResponse = savedInstanceState.getParcelable(RATINGS_STATE);
        }
        // A restored response with no items counts as no data, so the ratings are requested again
        // instead of showing an empty list.
        if (ratingsResponse != null && ratingsResponse.objects.size() > 0) {
            setupAdapters(ratingsResponse);
        } else {
            requestRatings();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written even when null; the restore path checks for null before using it.
        outState.putParcelable(RATINGS_STATE, ratingsResponse);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (request != null) {
            // Re-hooks this fragment to the running request on each start, passing along the
            // response held so far.
            request.attach(this, ratingsResponse);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (request != null) {
            // Keeps replies from reaching the fragment while it is stopped; the request is not
            // cancelled.
            request.setOnResponseListener(null);
        }
    }

    private void setupAdapters(Response<DriverRating> response) {
        // Stored before anything else so that state saving and onStart see the newest response.
        this.ratingsResponse = response;
        progressBar.setVisibility(View.GONE);
        // An empty result shows the empty text, but the adapters are still installed.
        if (response.objects.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        adapter = new DriverRatingAdapter(getActivity(), ratingsResponse.objects);
        endlessAdapter = new EndlessDriverRatingAdapter(getActivity(), adapter);
        // The endless adapter is given the whole Response as well as the wrapped adapter, not only
        // its item list.
        endlessAdapter.setRatingsResponse(ratingsResponse);
        listView.setAdapter(endlessAdapter);
    }

    private void requestRatings() {
        // Shows the progress bar and hides the empty text before the request goes out.
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        request = new DriversRatingsRequest(app);
        request.setOnResponseListener(this);
        app.getRequestManager().execute(request);
    }

    @Override
    public void onResponse(Response<DriverRating> response) {
        // A null response changes nothing on screen.
        if (response != null) {
            setupAdapters(response);
        }
    }

    @Override
    public void onException(Exception e) {
        // There is no retry; the empty text stays until a new request is made.
        Utils.makeToast(app, getString(R.string.unexpected_error));
        progressBar.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.VISIBLE);
    }
}
