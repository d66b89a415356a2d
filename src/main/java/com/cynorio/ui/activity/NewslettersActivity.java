/*
 * Shows a single fragment in the content area: one newsletter when the intent carries the open
 * action and a newsletter, otherwise the list. Any newsletter in the extras is marked read first.
 * openNewsletter swaps in one newsletter and adds the change to the back stack, so Back returns to
 * the previous fragment.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cynorio.json.Newsletter;
import com.cynorio.ui.fragment.NewsletterFragment;
import com.cynorio.ui.fragment.NewslettersFragment;

import java.util.Locale;

public class NewslettersActivity extends BaseActivity {
    public static final String EXTRA_NEWSLETTER = "extra_newsletter";
    public static final String ACTION_NEWSLETTER_OPEN = "action_newsletter_open";
    public static final String ACTION_NEWSLETTER_READ = "action_newsletter_read";

    public static void start(Context context) {
        Intent intent = new Intent(context, NewslettersActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment;
            String tag;
            Newsletter newsletter = getIntent().getParcelableExtra(EXTRA_NEWSLETTER);
            if (newsletter != null) {
                // A newsletter is marked read whenever it is present, even when the action is not
                // the open action.
                app.getNewsletterManager().newsletterRead(newsletter);
            }
            if (ACTION_NEWSLETTER_OPEN.equals(getIntent().getAction()) && newsletter != null) {
                fragment = NewsletterFragment.newInstance(newsletter);
                // The tag is the fragment TAG followed by the id; Locale.ENGLISH keeps the digits
                // ASCII.
                tag = String.format(Locale.ENGLISH, "%s%d", NewsletterFragment.TAG, newsletter.id);
            } else {
                fragment = new NewslettersFragment();
                tag = NewslettersFragment.TAG;
            }
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, tag)
                    .commit();
        }
    }

    public void openNewsletter(Newsletter newsletter) {
        NewsletterFragment newsletterFragment = NewsletterFragment.newInstance(newsletter);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, newsletterFragment, NewsletterFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

}
