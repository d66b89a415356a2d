/*
 * Shows a list of newsletters fetched by a NewslettersRequest, inside a sticky-header list that
 * uses an endless adapter wrapped around a plain one. On first creation the fragment starts the
 * request and shows the progress bar. The response arrives in onResponse, which builds the
 * adapters and keeps the response. That response is saved as a Parcelable, so a recreated fragment
 * rebuilds the list without a new request. The request's listener is cleared in onStop and the
 * request is attached again in onStart, and tapping a row hands its newsletter to the hosting
 * NewslettersActivity.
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
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.NewslettersRequest;
import com.cynorio.json.Newsletter;
import com.cynorio.json.Response;
import com.cynorio.ui.activity.NewslettersActivity;
import com.cynorio.ui.adapter.EndlessNewslettersAdapter;
import com.cynorio.ui.adapter.NewslettersAdapter;
import com.cynorio.utils.Utils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NewslettersFragment extends BaseFragment implements HttpRequest.OnResponseListener<Response<Newsletter>>, AdapterView.OnItemClickListener {

    public static final String TAG = NewslettersFragment.class.getSimpleName();

    /**
     * Bundle key under which the last response is saved and read back.
     */
    private static final String RESPONSE_STATE = "response_state";

    private StickyListHeadersListView listView;
    private ProgressBar progressBar;
    private TextView emptyTextView;

    private NewslettersRequest newslettersRequest;

    private NewslettersAdapter newslettersAdapter;
    private EndlessNewslettersAdapter newslettersEndlessAdapter;

    private Response<Newsletter> response;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the views that setupAdapters touches already exist. A
        // restored response is reused and no network request is made; the fragment fetches only
        // when no response is held.
        if (savedInstanceState != null) {
            response = savedInstanceState.getParcelable(RESPONSE_STATE);
        }
        if (response != null) {
            setupAdapters(response);
        } else {
            requestNewsletters();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the first response arrives, so a recreation at that point
        // fetches again.
        if (response != null) {
            outState.putParcelable(RESPONSE_STATE, response);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list, container, false);

        listView = (StickyListHeadersListView) root.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        progressBar = (ProgressBar) root.findViewById(android.R.id.progress);
        emptyTextView = (TextView) root.findViewById(android.R.id.empty);
        emptyTextView.setText(R.string.no_newsletters);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The request is null when the list was rebuilt from saved state, because
        // requestNewsletters never ran; in that case there is nothing to attach.
        if (newslettersRequest != null) {
            newslettersRequest.attach(this, response);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the listener so the running request does not call into this fragment while it is
        // stopped.
        if (newslettersRequest != null) {
            newslettersRequest.setOnResponseListener(null);
        }
    }

    private void setupAdapters(Response<Newsletter> response) {
        // Keeps the response so onSaveInstanceState can store it. The empty message is only shown
        // here, never hidden; requestNewsletters hides it before each fetch.
        this.response = response;
        progressBar.setVisibility(View.GONE);

        if (response.objects.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
        }

        // The plain adapter holds the loaded items. The endless adapter wraps it and is also given
        // the whole response, not only its objects.
        newslettersAdapter = new NewslettersAdapter(getActivity(), response.objects);
        newslettersEndlessAdapter = new EndlessNewslettersAdapter(getActivity(), newslettersAdapter);
        newslettersEndlessAdapter.setNewsletterResponse(response);
        listView.setAdapter(newslettersEndlessAdapter);
    }

    @Override
    public void onResponse(Response<Newsletter> data) {
        // A null result is ignored, which leaves the progress bar showing.
        if (data != null) {
            setupAdapters(data);
        }
    }

    @Override
    public void onException(Exception exception) {
        // The toast uses the application field, so it does not depend on the activity. The
        // activity is finished only while the fragment is added, since getActivity() may be null
        // otherwise.
        Utils.makeToast(app, getString(R.string.unexpected_error));
        if (isAdded()) {
            getActivity().finish();
        }
    }

    private void requestNewsletters() {
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        newslettersRequest = new NewslettersRequest(app);
        newslettersRequest.setOnResponseListener(this);
        app.getRequestManager().execute(newslettersRequest);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast requires the host to be a NewslettersActivity; any other host throws
        // ClassCastException.
        Newsletter newsletter = (Newsletter) parent.getItemAtPosition(position);
        ((NewslettersActivity) getActivity()).openNewsletter(newsletter);
    }
}
