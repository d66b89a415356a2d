/*
 * Lists store items fetched over HTTP, keeping the last Response in instance state so that a
 * recreated fragment reuses it instead of fetching again. The request listener is cleared in
 * onStop and reattached in onStart through attach. Tapping an item opens a confirmation dialog.
 * Its positive button sends a buy request for that item's itemId and then leaves the screen
 * through the activity's back handling.
 */
package com.cynorio.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.StoreItemBuyRequest;
import com.cynorio.http.request.StoreItemsRequest;
import com.cynorio.json.Response;
import com.cynorio.json.StoreItem;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.adapter.StoreItemsAdapter;
import com.cynorio.ui.fragment.dialog.AlertDialogFragment;
import com.cynorio.utils.Utils;

public class StoreItemsFragment extends BaseFragment implements AdapterView.OnItemClickListener, HttpRequest.OnResponseListener<Response<StoreItem>> {

    private static final String RESPONSE_STATE = "response_state";

    private StoreItemsAdapter adapter;

    private Response<StoreItem> response;

    private StoreItemsRequest request;

    private ListView listView;

    private ProgressBar progressBar;

    private TextView emptyTextView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // getParcelable returns null when nothing was saved, which leads to a fresh request.
            response = savedInstanceState.getParcelable(RESPONSE_STATE);
        }

        // Only a response with rows is reused; a missing or empty one triggers requestItems.
        if (response != null && response.objects.size() > 0) {
            setupAdapters(response);
        } else {
            requestItems();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when null; a restore without data then makes a new request.
        outState.putParcelable(RESPONSE_STATE, response);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (request != null) {
            // request is null when the list came from saved state, so nothing is reattached in
            // that case.
            request.attach(this, response);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (request != null) {
            // Clearing the listener keeps a response that arrives while stopped from reaching this
            // fragment's views.
            request.setOnResponseListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listview, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        // Row taps come back to onItemClick on this fragment.
        listView.setOnItemClickListener(this);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        emptyTextView = (TextView) view.findViewById(android.R.id.empty);
        emptyTextView.setText(R.string.no_data_to_display);
        return view;
    }

    private void setupAdapters(Response<StoreItem> response) {
        this.response = response;
        progressBar.setVisibility(View.GONE);
        // An empty response shows the empty text but still installs an adapter with no rows.
        if (this.response.objects.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        adapter = new StoreItemsAdapter(getActivity(), this.response.objects);
        listView.setAdapter(adapter);
    }

    private void requestItems() {
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        request = new StoreItemsRequest(app);
        request.setOnResponseListener(this);
        app.getRequestManager().execute(request);
    }

    @Override
    public void onResponse(Response<StoreItem> response) {
        // A null response is ignored and leaves the progress bar showing.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final StoreItem item = (StoreItem) parent.getItemAtPosition(position);
        // A null item at the tapped position makes the click do nothing.
        if (item != null) {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance();
            dialog.setMessage(getString(R.string.store_confirm_dialog));
            dialog.setPositiveButtonClickListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No listener is set on the buy request, so its result is not handled here;
                    // the screen is left as soon as the request is queued.
                    StoreItemBuyRequest buyRequest = new StoreItemBuyRequest(app, item.itemId);
                    app.getRequestManager().execute(buyRequest);
                    getActivity().onBackPressed();
                }
            });
            dialog.setNegativeButtonClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Casts the context to BaseActivity, which throws ClassCastException if the fragment
            // is hosted by any other activity type.
            dialog.show((BaseActivity) getContext());
        }
    }

}
