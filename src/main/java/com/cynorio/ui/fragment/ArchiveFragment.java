/*
 * Shows the order archive from an ArchiveRequest in a sticky-header list, where
 * EndlessArchiveAdapter wraps ArchiveAdapter and also receives the whole Response.
 * onActivityCreated either rebuilds the adapters from a Response restored from saved state or
 * starts a new request. The response field is shared state: setupAdapters fills it, and
 * onSaveInstanceState and onStart's attach read it. onStart and onStop attach the request's
 * listener and clear it again, and tapping a row opens a details dialog for that order.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.http.request.ArchiveRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.ArchiveOrder;
import com.cynorio.json.Response;
import com.cynorio.ui.adapter.ArchiveAdapter;
import com.cynorio.ui.adapter.EndlessArchiveAdapter;
import com.cynorio.ui.fragment.dialog.ArchiveOrderDetailsDialogFragment;
import com.cynorio.utils.Utils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ArchiveFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        HttpRequest.OnResponseListener<Response<ArchiveOrder>> {

    /**
     * Bundle key under which the last Response is saved as a Parcelable, so recreation can skip
     * the network.
     */
    private static final String RESPONSE_STATE = "response_state";
    private StickyListHeadersListView listView;
    private ProgressBar progressBar;
    private TextView emptyTextView;
    private ArchiveAdapter archiveAdapter;
    private EndlessArchiveAdapter endlessArchiveAdapter;
    private ArchiveRequest archiveRequest;
    private Response<ArchiveOrder> response;

    public ArchiveFragment() {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ArchiveOrder selectedItem =
                (ArchiveOrder) adapterView.getItemAtPosition(position);

        // A null item at the tapped position is ignored and no dialog opens.
        if (selectedItem != null) {
            ArchiveOrderDetailsDialogFragment.show(selectedItem, getActivity());
        }

    }

    @Override
    public void onResponse(Response<ArchiveOrder> response) {
        // A null response leaves the progress bar showing, since only setupAdapters hides it.
        if (response != null) {
            setupAdapters(response);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (response != null) {
            outState.putParcelable(RESPONSE_STATE, response);
        }
    }

    private void setupAdapters(Response<ArchiveOrder> response) {
        // Stored first so that a later onSaveInstanceState or onStart attach sees the data now on
        // screen.
        this.response = response;

        progressBar.setVisibility(View.GONE);

        // The empty text is only made visible here; requestArchive hides it before each fetch.
        if (response.objects.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
        }

        archiveAdapter = new ArchiveAdapter(
                getActivity(), response.objects);
        // The list is bound to the wrapper, which gets the full response through setArchive as
        // well as the inner adapter built from its objects.
        endlessArchiveAdapter = new EndlessArchiveAdapter(getActivity(), archiveAdapter);

        endlessArchiveAdapter.setArchive(response);
        listView.setAdapter(endlessArchiveAdapter);
    }

    @Override
    public void onException(Exception e) {
        // On failure the spinner is hidden and the empty message is shown in place of a list.
        Utils.makeToast(app, getString(R.string.unexpected_error));
        progressBar.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved response takes precedence, and a new request is made only when none exists.
        if (savedInstanceState != null) {
            response = savedInstanceState.getParcelable(RESPONSE_STATE);
        }

        if (response != null) {
            setupAdapters(response);
        } else {
            requestArchive();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        listView = (StickyListHeadersListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        emptyTextView = (TextView) view.findViewById(android.R.id.empty);
        emptyTextView.setText(R.string.archive_empty);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // archiveRequest stays null when the data came from saved state, so there is nothing to
        // reattach then.
        if (archiveRequest != null) {
            archiveRequest.attach(this, response);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (archiveRequest != null) {
            // The listener is cleared while stopped so callbacks do not reach views of a fragment
            // that is not started.
            archiveRequest.setOnResponseListener(null);
        }
    }

    private void requestArchive() {
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);

        archiveRequest = new ArchiveRequest(app);
        // The listener is set before the request is queued so the first response cannot arrive
        // unobserved.
        archiveRequest.setOnResponseListener(this);
        app.getRequestManager().execute(archiveRequest);
    }

}
