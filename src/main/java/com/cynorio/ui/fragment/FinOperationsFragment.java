/*
 * Lists financial operations in a sticky-header list, with the same structure as the ratings list
 * but using FinOperationsRequest and its adapters. onActivityCreated reuses a non-empty response
 * restored from the bundle or else sends a request with the progress bar showing. setupAdapters
 * stores the response, installs an EndlessFinOperationAdapter around a FinOperationAdapter, and
 * hands the wrapper the full Response. onStop clears the request's listener and onStart
 * re-attaches it along with the stored response. Errors produce a toast and show the empty text.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.http.request.FinOperationsRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.FinOperation;
import com.cynorio.json.Response;
import com.cynorio.ui.adapter.EndlessFinOperationAdapter;
import com.cynorio.ui.adapter.FinOperationAdapter;
import com.cynorio.utils.Utils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FinOperationsFragment extends BaseFragment implements HttpRequest.OnResponseListener<Response<FinOperation>> {

    /**
     * Bundle key for the parcelled operations response.
     */
    private static final String RESPONSE_STATE = "response_state";

    private FinOperationsRequest request;
    /**
     * Latest first response; saved with the state and reused on recreation.
     */
    private Response<FinOperation> response;
    private StickyListHeadersListView listView;
    private FinOperationAdapter adapter;
    private EndlessFinOperationAdapter endlessAdapter;
    private TextView emptyTextView;
    private ProgressBar progressBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            response = savedInstanceState.getParcelable(RESPONSE_STATE);
        }
        // An empty restored list is treated like a missing one and triggers a fresh request.
        if (response != null && response.objects.size() > 0) {
            setupAdapters(response);
        } else {
            requestFinOperations();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when null; onActivityCreated checks for null before use.
        outState.putParcelable(RESPONSE_STATE, response);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (request != null) {
            // Hooks this fragment back onto an existing request at every start, passing the
            // current response.
            request.attach(this, response);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (request != null) {
            // Only the listener is dropped while stopped; the request keeps running.
            request.setOnResponseListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = (StickyListHeadersListView) view.findViewById(android.R.id.list);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        emptyTextView = (TextView) view.findViewById(android.R.id.empty);
        // Only the visibility of this text changes afterwards.
        emptyTextView.setText(R.string.no_data_to_display);
        return view;
    }

    private void setupAdapters(Response<FinOperation> response) {
        // Updated first so that state saving and onStart use this response.
        this.response = response;
        progressBar.setVisibility(View.GONE);
        // An empty result still installs the adapters; the empty text is only added on top.
        if (response.objects.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        adapter = new FinOperationAdapter(getActivity(), response.objects);
        endlessAdapter = new EndlessFinOperationAdapter(getActivity(), adapter);
        // The wrapper receives the whole Response, not just the wrapped adapter's items.
        endlessAdapter.setFinOperationsResponse(response);
        listView.setAdapter(endlessAdapter);
    }

    private void requestFinOperations() {
        // Progress bar shown and empty text hidden for the duration of the request.
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        request = new FinOperationsRequest(app);
        request.setOnResponseListener(this);
        app.getRequestManager().execute(request);
    }

    @Override
    public void onResponse(Response<FinOperation> response) {
        // A null response is ignored.
        if (response != null) {
            setupAdapters(response);
        }
    }

    @Override
    public void onException(Exception e) {
        Utils.makeToast(app, getString(R.string.unexpected_error));
        // The error leaves the empty text showing, and there is no retry.
        progressBar.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.VISIBLE);
    }
}
