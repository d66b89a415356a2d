/*
 * Displays a single Newsletter passed through the fragment arguments. newInstance parcels it,
 * onCreate reads it back, and onCreateView fills the title and text. An empty title falls back to
 * a string resource, and an importance icon appears on the title's right when readRequired is set.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.json.Newsletter;

public class NewsletterFragment extends BaseFragment {

    public static final String TAG = NewsletterFragment.class.getSimpleName();

    public static final String ARG_NEWSLETTER = "arg_newsletter";

    private Newsletter newsletter;

    public static NewsletterFragment newInstance(Newsletter newsletter) {
        NewsletterFragment fragment = new NewsletterFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_NEWSLETTER, newsletter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments survive recreation, so the newsletter is available again, provided the
        // fragment was built through newInstance.
        newsletter = getArguments().getParcelable(ARG_NEWSLETTER);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the root element's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_newsletter, null, false);
        TextView titleTextView = (TextView) view.findViewById(R.id.newsletter_textView_title);
        TextView textTextView = (TextView) view.findViewById(R.id.newsletter_textView_text);

        // TextUtils.isEmpty treats null and "" the same, so both show the fallback title.
        titleTextView.setText(TextUtils.isEmpty(newsletter.title) ? getString(R.string.newsletter) : newsletter.title);
        // The drawable goes in the right-hand slot, and a 0 there removes any icon.
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, newsletter.readRequired ? R.drawable.ic_important : 0, 0);
        textTextView.setText(newsletter.text);

        return view;
    }

}
