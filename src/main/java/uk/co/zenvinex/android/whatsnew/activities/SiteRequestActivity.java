/*
 * Collects a site name and optional address fields, checks that the name is present, and sends
 * them through SiteRequestRepository while a progress bar replaces the form. The repository's
 * callback is posted to the main thread. There the form comes back, and either the error goes to
 * ErrorHandler or the screen finishes with RESULT_OK. Every method reaches its views through one
 * id-to-view cache.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds;
import uk.co.zenvinex.android.whatsnew.api.SiteRequest;
import uk.co.zenvinex.android.whatsnew.models.ErrorHandler;
import uk.co.zenvinex.android.whatsnew.network.SiteRequestRepository;

/**
 * Form for asking for a site that is not listed. Only the name is required. Success returns
 * RESULT_OK to the caller.
 */
public final class SiteRequestActivity extends AppCompatActivity {
    /**
     * Created on first lookup and keyed by view id; it lives as long as the activity.
     */
    private HashMap viewCache;

    /**
     * Checks the cache first and falls back to findViewById, storing what it finds. A stored null
     * reads as a miss, so an absent view is looked up again on each call.
     */
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_site_request);
        this.setTitle(this.getString(R.string.request_a_site));
        this.findCachedView(ResourceIds.ViewId.requestSiteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SiteRequestActivity.this.validateAndRequest();
            }
        });
    }

    /**
     * The form is hidden while the request runs, so it cannot be sent twice.
     */
    private final void setProgressVisible(boolean visible) {
        // INVISIBLE keeps the form's layout space while it is hidden, so it reappears in place;
        // the bar uses GONE and takes no space when idle.
        this.findCachedView(ResourceIds.ViewId.contentScrollView).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        this.findCachedView(ResourceIds.ViewId.requestSiteButton).setEnabled(!visible);
        this.findCachedView(ResourceIds.ViewId.indeterminateProgressBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty field gives null, so optional fields left blank are sent as none.
     */
    private final String textOrNull(int viewId) {
        String text = ((EditText)this.findCachedView(viewId)).getText().toString();
        // Only a zero-length field becomes null: "" gives null, while " " has length 1 and is sent
        // as a single space.
        return text.length() > 0 ? text : null;
    }

    private final void validateAndRequest() {
        EditText nameInput = (EditText)this.findCachedView(ResourceIds.ViewId.siteNameTextField);
        // Clears an error left from an earlier attempt, so a now-valid name no longer shows it.
        nameInput.setError(null);
        String name = this.textOrNull(ResourceIds.ViewId.siteNameTextField);
        // textOrNull already turns an empty field into null, and isEmpty catches null as well as
        // "".
        if (TextUtils.isEmpty(name)) {
            nameInput.setError(this.getString(R.string.error_field_required));
            // Returning here means no request is built and the progress state is never entered.
            nameInput.requestFocus();
            return;
        }

        SiteRequest request = new SiteRequest();
        request.setName(name);
        request.setAddressLine1(this.textOrNull(ResourceIds.ViewId.addressLine1TextField));
        request.setAddressLine2(this.textOrNull(ResourceIds.ViewId.addressLine2TextField));
        request.setTown(this.textOrNull(ResourceIds.ViewId.townTextField));
        request.setCounty(this.textOrNull(ResourceIds.ViewId.countyTextField));
        request.setPostcode(this.textOrNull(ResourceIds.ViewId.postcodeTextField));
        // The button is disabled before the call starts, so no callback can arrive while it is
        // still enabled.
        this.setProgressVisible(true);
        SiteRequestRepository.INSTANCE.requestSite(request, new SiteRequestedHandler());
    }

    /**
     * Receives the created request or an error from the repository; super(2) gives Kotlin's Lambda
     * base its two parameters.
     */
    private final class SiteRequestedHandler extends Lambda implements Function2 {
        SiteRequestedHandler() {
            super(2);
        }

        public final void onResult(final SiteRequest result, final Error error) {
            // The repository may call back on a worker thread, and views may only be touched on
            // the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    // The form is restored in every case, including errors, so the user can
                    // correct it and send again.
                    SiteRequestActivity.this.setProgressVisible(false);
                    if (error != null) {
                        // Unlike the upload screen, no retry or cancel action is passed: mask 14
                        // (bits 2, 4 and 8) asks for the defaults of the three arguments after the
                        // error.
                        ErrorHandler.handleError$default(ErrorHandler.INSTANCE, error, null, null, null, 14, null);
                    } else if (result != null) {
                        SiteRequestActivity.this.setResult(RESULT_OK);
                        SiteRequestActivity.this.finish();
                    }
                }
            });
        }

        @Override
        public Object invoke(Object result, Object error) {
            // The untyped arguments are cast and passed on; the Unit return is what callers of the
            // Kotlin function type expect.
            this.onResult((SiteRequest)result, (Error)error);
            return Unit.INSTANCE;
        }
    }
}
