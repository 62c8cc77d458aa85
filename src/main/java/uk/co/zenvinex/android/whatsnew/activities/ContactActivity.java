/*
 * Shows a contact screen with four tappable layouts, and each one opens another app through a
 * chooser: a dialer, an email composer, or one of two web pages. onCreate sets the layout first
 * and then hides the up arrow and wires the click listeners. The listeners find their views
 * through a cache kept by each activity instance. The contact values are static fields, and the
 * nested Companion gives other code the email address without needing an activity instance.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.HashMap;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds;

public final class ContactActivity extends AppCompatActivity {

    /**
     * The one shared Companion; its private constructor means no other instance can be made.
     */
    public static final Companion companion = new Companion();

    private static final String tag = ContactActivity.class.getSimpleName();

    /**
     * These static strings are shared by every instance and are only parsed into Uris when a
     * layout is tapped.
     */
    private static String phoneNumber = "+440000000000";
    private static String emailAddress = "info@company.example";
    private static String websiteUrl = "https://company.example";
    private static String whatsNewUrl = "https://app.company.example";

    /**
     * Stays null until findCachedViewById first runs, which creates it.
     */
    private HashMap<Integer, View> viewCache;

    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Must run after setContentView so that the layout's views exist when they are looked up.
     */
    private void setupClickListeners() {
        findCachedViewById(ResourceIds.ViewId.callLayout).setOnClickListener(v -> {
            dialPhone();
        });

        findCachedViewById(ResourceIds.ViewId.emailLayout).setOnClickListener(v -> {
            composeEmail();
        });

        findCachedViewById(ResourceIds.ViewId.onlineLayout).setOnClickListener(v -> {
            openWebsite();
        });

        findCachedViewById(ResourceIds.ViewId.onlineWhatsNewLayout).setOnClickListener(v -> {
            openWhatsNewWebsite();
        });
    }

    private void dialPhone() {
        // ACTION_DIAL only puts the number into the dialer, and the user still places the call.
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        final String title = getString(R.string.call_indigo_consulting_group);
        startActivity(Intent.createChooser(intent, title));
    }

    private void composeEmail() {
        // The message/rfc822 type limits the chooser to apps that handle email, and addEmailTo
        // fills in the recipient; startChooser builds the intent and launches it in one step.
        ShareCompat.IntentBuilder
                .from((Activity) this)
                .setType("message/rfc822")
                .setChooserTitle(R.string.email_indigo_consulting_group)
                .addEmailTo(emailAddress)
                .startChooser();
    }

    private void openWebsite() {
        // Wrapping the intent in createChooser shows the app picker on every tap instead of going
        // straight to a default browser.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(websiteUrl));
        final String title = getString(R.string.visit_indigo_consulting_group_online);
        startActivity(Intent.createChooser(intent, title));
    }

    private void openWhatsNewWebsite() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(whatsNewUrl));
        final String title = getString(R.string.visit_whatsnew_online);
        startActivity(Intent.createChooser(intent, title));
    }

    // Looks up a view by id once and caches it for later calls
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // A null from findViewById is stored as well, but get then returns null again, so the
        // lookup is simply tried again on the next call.
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before the setup helpers run, because they look up views inside
        // it.
        setContentView(R.layout.activity_contact);
        setupActionBar();
        setupClickListeners();

        setTitle(getString(R.string.contact));
    }

    /**
     * Gives static access to the email address held in the private static field.
     */
    public static final class Companion {

        private Companion() {
        }

        public final String getEmailAddress() {
            return emailAddress;
        }

    }
}
