/*
 * Shows the store archive fetched over HTTP, keeping the last Response in instance state so that a
 * recreated fragment reuses it instead of fetching again. The request object is kept across stops.
 * onStop clears its listener, and onStart hands the fragment back to it through attach together
 * with the response already held. setupAdapters stores the response and binds it to a
 * StoreArchiveAdapter.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.StoreArchiveRequest;
import com.cynorio.json.Response;
import com.cynorio.json.StoreItem;
import com.cynorio.ui.adapter.StoreArchiveAdapter;
import com.cynorio.utils.Utils;

public class StoreArchiveFragment extends BaseFragment implements HttpRequest.OnResponseListener<Response<StoreItem>> {

    private static final String RESPONSE_STATE = "response_state";

    private StoreArchiveAdapter adapter;

    private Response<StoreItem> response;

    private ListView listView;

    private ProgressBar progressBar;

    private TextView emptyTextView;

    private StoreArchiveRequest request;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // getParcelable returns null when nothing was saved, which leads to a fresh request.
            response = savedInstanceState.getParcelable(RESPONSE_STATE);
        }

        // Only a response that has rows is reused; a missing or empty one is fetched again.
        if (response != null && response.objects.size() > 0) {
            setupAdapters(response);
        } else {
            requestItems();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when null, so a restore without data makes a new request.
        outState.putParcelable(RESPONSE_STATE, response);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (request != null) {
            // request is null until requestItems has run, so a fragment restored from saved data
            // has nothing to reattach.
            request.attach(this, response);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (request != null) {
            // With the listener cleared, a response arriving while stopped is not delivered to
            // this fragment's views.
            request.setOnResponseListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listview, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        emptyTextView = (TextView) view.findViewById(android.R.id.empty);
        emptyTextView.setText(R.string.no_data_to_display);
        return view;
    }

    private void setupAdapters(Response<StoreItem> response) {
        this.response = response;
        progressBar.setVisibility(View.GONE);
        // An empty response still installs an adapter; only the empty text is shown in addition.
        if (response.objects.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        adapter = new StoreArchiveAdapter(getActivity(), this.response.objects);
        listView.setAdapter(adapter);
    }

    private void requestItems() {
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        request = new StoreArchiveRequest(app);
        request.setOnResponseListener(this);
        app.getRequestManager().execute(request);
    }

    @Override
    public void onResponse(Response<StoreItem> response) {
        // A null response is ignored and the progress bar stays visible.
        if (response != null) {
            setupAdapters(response);
        }
    }

    @Override
    public void onException(Exception exception) {
        Utils.makeToast(app, getString(R.string.unexpected_error));
        progressBar.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.VISIBLE);
    }

}
