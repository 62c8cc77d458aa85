/*
 * Shows one submission picked by the "submissionId" intent extra and looked up in
 * SubmissionRepository: its title, date, site, description and an attachment grid. loadSubmission
 * stores the match in the submission field and calls updateViews, which fills the labels, builds a
 * new AttachmentAdapter and starts one thumbnail download per attachment through fetchThumbnail.
 * Download results are posted back to the main thread, where they update the adapter's
 * failedThumbnailIds and redraw the grid. Tapping a grid cell calls openAttachment, which picks an
 * image screen, a video screen, an external viewer or a dialog. The edit menu starts
 * EditSubmissionActivity with request code 1, and any result for that code reloads the submission
 * from the repository.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import okhttp3.Call;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds.ViewId;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.Attachment;
import uk.co.zenvinex.android.whatsnew.api.ImageAttachment;
import uk.co.zenvinex.android.whatsnew.api.SiteModel;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;
import uk.co.zenvinex.android.whatsnew.api.UserModel;
import uk.co.zenvinex.android.whatsnew.api.VideoAttachment;
import uk.co.zenvinex.android.whatsnew.network.AttachmentManager;
import uk.co.zenvinex.android.whatsnew.network.ProfileRepository;
import uk.co.zenvinex.android.whatsnew.network.SiteRepository;
import uk.co.zenvinex.android.whatsnew.network.SubmissionRepository;
import uk.co.zenvinex.android.whatsnew.models.AttachmentAdapter;
import uk.co.zenvinex.android.whatsnew.models.ExpandableGridView;

/**
 * Screen for one submission; every view is reached through findCachedView, so setContentView in
 * onCreate must run before any other method here touches a view.
 */
public final class SubmissionDetailsActivity extends AppCompatActivity {

    /**
     * Log tag used for the thumbnail download messages.
     */
    private static final String TAG = SubmissionDetailsActivity.class.getSimpleName();

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy - HH:mm", Locale.UK);

    /**
     * Submission being shown, or null when the extra is missing or negative or no repository entry
     * has that id; every reader checks for null.
     */
    private SubmissionRequest submission;

    /**
     * Calls that clearPendingCalls cancels and forgets; the LinkedHashSet keeps them in the order
     * they were added.
     */
    private final Set<Call> pendingCalls;

    /**
     * View lookups keyed by resource id, created on first use by findCachedView.
     */
    private HashMap viewCache;

    /**
     * Only sets up the empty call set; views and the submission are loaded later in onCreate.
     */
    public SubmissionDetailsActivity()
    {
        pendingCalls = (Set)(new LinkedHashSet());
    }

    private final void openAttachment(Attachment attachment) {
        AlertDialog.Builder builder;
        int messageId;

        // The processing check comes first, so an attachment still processing only gets the
        // dialog, whatever its type.
        if (attachment.getState() != Attachment.AttachmentState.PROCESSING) {
            if (attachment instanceof ImageAttachment) {
                // An image needs both the submission id and the attachment id for
                // ImageAttachmentActivity; if either is null the tap does nothing.
                SubmissionRequest currentSubmission = submission;
                Integer submissionId = currentSubmission != null ? currentSubmission.getId() : null;
                Integer attachmentId = attachment.getId();
                if (submissionId == null || attachmentId == null) {
                    return;
                }
                Intent imageIntent = new Intent((Context)this, ImageAttachmentActivity.class);
                imageIntent.putExtra(ImageAttachmentActivity.Companion.getSubmissionIdKey(), submissionId.intValue());
                imageIntent.putExtra(ImageAttachmentActivity.Companion.getAttachmentIdKey(), attachmentId.intValue());
                this.startActivity(imageIntent);
                return;
            }
            if (attachment instanceof VideoAttachment) {
                // ApiClient turns the stored download path into a full address; a null address
                // ends the tap with no feedback.
                String address = ApiClient.INSTANCE.buildUrl(attachment.getOriginalDownloadPath());
                if (address == null) {
                    return;
                }
                Intent videoIntent = new Intent((Context)this, VideoAttachmentActivity.class);
                videoIntent.putExtra(VideoAttachmentActivity.Companion.getAddressKey(), address);
                this.startActivity(videoIntent);
                return;
            }
            // Only reached for attachments that are neither ImageAttachment nor VideoAttachment,
            // so isPdf and isOffice are checked after the type tests.
            if (attachment.isPdf() || attachment.isOffice()) {
                String address = ApiClient.INSTANCE.buildUrl(attachment.getOriginalDownloadPath());
                if (address == null) {
                    return;
                }
                // ACTION_VIEW with the remote address as data hands the file to whatever installed
                // app can open it, rather than to a screen of this app.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(address));
                this.startActivity(viewIntent);
                return;
            }
            // Any other type falls through to a "no preview" dialog, which shares the show call
            // below with the processing dialog.
            builder = new AlertDialog.Builder(this).setTitle(R.string.no_preview);
            messageId = R.string.no_preview_message;
        } else {
            builder = new AlertDialog.Builder(this).setTitle(R.string.processing);
            messageId = R.string.processing_file;
        }

        // A null listener on the negative button means pressing OK only dismisses the dialog.
        builder.setMessage(messageId).setNegativeButton(android.R.string.ok, null).show();
    }

    // Downloads the thumbnail once more for every remaining attempt before marking it as failed.
    private final void fetchThumbnail(final Attachment attachment, final int attempts) {
        Integer attachmentId;
        // Attachments still processing, or without a thumbnail path, skip the download and go
        // straight into failedThumbnailIds, as a failed download does.
        if (attachment.getState() != Attachment.AttachmentState.PROCESSING && attachment.getThumbnailDownloadPath() != null) {
            // When a thumbnail file is already present nothing happens at all: no download, no
            // change to failedThumbnailIds and no redraw.
            if (attachment.getThumbnailFile() == null) {
                // The download reports through a Kotlin Function2 with the attachment and an
                // Error; invoke unpacks them and returns Unit as Kotlin expects.
                AttachmentManager.INSTANCE.downloadThumbnail(attachment, new Function2() {
                    @Override
                    public Object invoke(Object downloaded, Object failure) {
                        onResult((Attachment)downloaded, (Error)failure);
                        return Unit.INSTANCE;
                    }

                    public final void onResult(final Attachment downloadedAttachment, final Error error) {
                        (new Handler(Looper.getMainLooper())).post((Runnable)((new Runnable() {
                            @Override
                            public final void run() {
                                Integer attachmentId;
                                AttachmentAdapter adapter;
                                if (error != null) {
                                    // With attempts 2, the first failure logs "1 attempts
                                    // remaining" and calls again with 1; the second logs 0 and
                                    // calls with 0; a third failure takes the final path, three
                                    // downloads in all.
                                    if (attempts > 0) {
                                        Log.d(TAG, "Attempt to fetch thumbnail for attachment with id " + attachment.getId()
                                                + " failed (" + (attempts - 1) + " attempts remaining)", (Throwable)error);
                                        SubmissionDetailsActivity.this.fetchThumbnail(attachment, attempts - 1);
                                        return;
                                    }

                                    Log.d(TAG, "Attempt to fetch thumbnail for attachment with id " + attachment.getId()
                                            + " failed", (Throwable)error);
                                    // With no id nothing is added to failedThumbnailIds, and
                                    // the grid is not refreshed either.
                                    attachmentId = attachment.getId();
                                    if (attachmentId == null) {
                                        return;
                                    }

                                    // The adapter is looked up again when the result arrives,
                                    // because updateViews may have replaced it or set it to null
                                    // in the meantime.
                                    AttachmentAdapter failedAdapter = SubmissionDetailsActivity.this.getAttachmentAdapter();
                                    if (failedAdapter != null) {
                                        Set failedThumbnailIds = failedAdapter.getFailedThumbnailIds();
                                        if (failedThumbnailIds != null) {
                                            failedThumbnailIds.add(attachmentId);
                                        }
                                    }

                                    // A null adapter means the grid was cleared while the download
                                    // ran, so there is nothing to redraw.
                                    adapter = SubmissionDetailsActivity.this.getAttachmentAdapter();
                                    if (adapter == null) {
                                        return;
                                    }
                                } else {
                                    Log.d(TAG, "Fetched thumbnail for attachment with id " + attachment.getId());
                                    attachmentId = attachment.getId();
                                    // A successful download removes the id, so a thumbnail that
                                    // failed earlier is drawn again after a later success.
                                    if (attachmentId != null) {
                                        AttachmentAdapter fetchedAdapter = SubmissionDetailsActivity.this.getAttachmentAdapter();
                                        if (fetchedAdapter != null) {
                                            Set failedThumbnailIds = fetchedAdapter.getFailedThumbnailIds();
                                            if (failedThumbnailIds != null) {
                                                failedThumbnailIds.remove(attachmentId);
                                            }
                                        }
                                    }

                                    adapter = SubmissionDetailsActivity.this.getAttachmentAdapter();
                                    if (adapter == null) {
                                        return;
                                    }
                                }

                                // Only reached when an adapter exists, so every outcome that
                                // changes failedThumbnailIds redraws the grid.
                                adapter.notifyDataSetChanged();
                            }
                        })));
                    }
                });
            }
        } else {
            // Unlike the callback path, no notifyDataSetChanged is called here; the id is only
            // added to the current adapter's set.
            attachmentId = attachment.getId();
            if (attachmentId != null) {
                AttachmentAdapter adapter = this.getAttachmentAdapter();
                if (adapter != null) {
                    Set failedThumbnailIds = adapter.getFailedThumbnailIds();
                    if (failedThumbnailIds != null) {
                        failedThumbnailIds.add(attachmentId);
                    }
                }
            }
        }

    }

    /**
     * Returns null when the grid has no adapter or an adapter of another type, which callers treat
     * as "no attachments shown".
     */
    private final AttachmentAdapter getAttachmentAdapter() {
        ExpandableGridView attachmentsGridView = (ExpandableGridView)this.findCachedView(ViewId.attachmentsGridView);
        // Throws if called before setContentView, because the grid lookup then returns null and is
        // dereferenced.
        ListAdapter adapter = attachmentsGridView.getAdapter();
        return adapter instanceof AttachmentAdapter ? (AttachmentAdapter)adapter : null;
    }

    // The submission can be edited when it belongs to one of the user's sites.
    private final boolean canEditSubmission() {
        Iterable sites = (Iterable)SiteRepository.INSTANCE.getSites();
        // An empty site collection returns false at once, without entering the loop.
        if ((sites instanceof Collection) && ((Collection)sites).isEmpty()) {
            return false;
        }

        // A null submission or a null site id never matches, so the result is true only when a
        // site id equals the submission's site id.
        for (Object next : sites) {
            Integer siteId = ((SiteModel)next).getId();
            SubmissionRequest currentSubmission = this.submission;
            Integer submissionSiteId = currentSubmission != null ? currentSubmission.getSiteId() : null;
            if (siteId != null && submissionSiteId != null && Intrinsics.areEqual(siteId, submissionSiteId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves the intent's submission id against the repository's current list and redraws; used
     * at creation and after returning from the edit screen.
     */
    private final void loadSubmission() {
        // A missing extra gives -1, and any negative id skips the search, so the screen shows
        // placeholders.
        int submissionId = this.getIntent().getIntExtra("submissionId", -1);
        SubmissionRequest found = null;
        if (submissionId >= 0) {
            // The first submission whose id equals the requested one wins; entries with a null id
            // are skipped.
            for (Object next : (Iterable)SubmissionRepository.INSTANCE.getSubmissions()) {
                Integer candidateId = ((SubmissionRequest)next).getId();
                if (candidateId != null && candidateId.intValue() == submissionId) {
                    found = (SubmissionRequest)next;
                    break;
                }
            }
        }

        // The field is overwritten even when nothing matched, so a submission removed from the
        // repository shows as empty on reload.
        this.submission = found;
        this.updateViews();
    }

    /**
     * Opens the edit screen for the current submission and waits for its result.
     */
    private final void openEditSubmission() {
        Intent editIntent = new Intent((Context)this, EditSubmissionActivity.class);
        SubmissionRequest currentSubmission = this.submission;
        Integer submissionId = currentSubmission != null ? currentSubmission.getId() : null;
        // With no submission or no id the edit screen receives -1, the same value loadSubmission
        // treats as missing.
        editIntent.putExtra("submissionId", submissionId != null ? submissionId.intValue() : -1);
        // Request code 1 is the code onActivityResult checks before reloading.
        this.startActivityForResult(editIntent, 1);
    }

    private final void updateViews() {
        // Runs before the views are rebuilt, so the old failedThumbnailIds are cleared and
        // earlier calls are not carried over.
        this.clearPendingCalls();
        SubmissionRequest currentSubmission = this.submission;
        boolean attachmentsShown = false;
        if (currentSubmission != null) {
            Integer submissionId = currentSubmission.getId();
            // The title reads like "Submission #42" when an id exists, and just the plain string
            // otherwise.
            this.setTitle((CharSequence)(submissionId != null
                    ? this.getString(R.string.submission) + " #" + submissionId
                    : this.getString(R.string.submission)));
            AppCompatButton followUpButton = (AppCompatButton)this.findCachedView(ViewId.followUpButton);
            // The follow-up button text uses 0 when the id is null; it is only set while a
            // submission is present.
            followUpButton.setText((CharSequence)this.getString(R.string.follow_up_submission,
                    submissionId == null ? Integer.valueOf(0) : submissionId));
            // A missing creation date shows "-" instead of a formatted date.
            Date date = currentSubmission.getCreatedAt();
            TextView dateLabel;
            if (date != null) {
                dateLabel = (TextView)this.findCachedView(ViewId.dateLabel);
                dateLabel.setText((CharSequence)dateFormat.format(date));
            } else {
                dateLabel = (TextView)this.findCachedView(ViewId.dateLabel);
                dateLabel.setText((CharSequence)"-");
            }

            TextView projectIdLabel = (TextView)this.findCachedView(ViewId.projectIdLabel);
            SiteModel site = currentSubmission.getSite();
            String projectId;
            // A missing site or a missing project id both fall back to "-".
            if (site == null || (projectId = site.getProjectId()) == null) {
                projectId = "-";
            }
            projectIdLabel.setText((CharSequence)projectId);

            TextView siteNameLabel = (TextView)this.findCachedView(ViewId.siteNameLabel);
            SiteModel siteForName = currentSubmission.getSite();
            String siteName;
            if (siteForName == null || (siteName = siteForName.getName()) == null) {
                siteName = "-";
            }
            siteNameLabel.setText((CharSequence)siteName);

            TextView descriptionLabel = (TextView)this.findCachedView(ViewId.descriptionLabel);
            String description = currentSubmission.getDescription();
            descriptionLabel.setText((CharSequence)(description == null ? "-" : description));

            List attachments = currentSubmission.getAttachments();
            // The grid is filled only for a non-null, non-empty list; otherwise attachmentsShown
            // stays false and the block below hides it.
            if (attachments != null && !((Collection)attachments).isEmpty()) {
                LinearLayout attachmentsLayout = (LinearLayout)this.findCachedView(ViewId.attachmentsLayout);
                attachmentsLayout.setVisibility(View.VISIBLE);
                ExpandableGridView attachmentsGridView = (ExpandableGridView)this.findCachedView(ViewId.attachmentsGridView);
                // A new adapter is built on every refresh, with false as its second argument.
                attachmentsGridView.setAdapter((ListAdapter)(new AttachmentAdapter(attachments, false)));
                for (Object attachment : attachments) {
                    // Attempts 0 means each thumbnail is tried once here, with no retry before
                    // being marked as failed.
                    this.fetchThumbnail((Attachment)attachment, 0);
                }
                attachmentsShown = true;
            }
        } else {
            this.setTitle((CharSequence)this.getString(R.string.submission));
            TextView dateLabel = (TextView)this.findCachedView(ViewId.dateLabel);
            dateLabel.setText((CharSequence)"-");
            TextView projectIdLabel = (TextView)this.findCachedView(ViewId.projectIdLabel);
            projectIdLabel.setText((CharSequence)"-");
            TextView siteNameLabel = (TextView)this.findCachedView(ViewId.siteNameLabel);
            siteNameLabel.setText((CharSequence)"-");
            TextView descriptionLabel = (TextView)this.findCachedView(ViewId.descriptionLabel);
            descriptionLabel.setText((CharSequence)"-");
        }

        // Covers both a missing submission and a submission with no attachments.
        if (!attachmentsShown) {
            LinearLayout attachmentsLayout = (LinearLayout)this.findCachedView(ViewId.attachmentsLayout);
            // GONE, so the hidden block takes no layout space.
            attachmentsLayout.setVisibility(View.GONE);
            ExpandableGridView attachmentsGridView = (ExpandableGridView)this.findCachedView(ViewId.attachmentsGridView);
            // Removing the adapter makes getAttachmentAdapter return null, so thumbnail results
            // that arrive later change nothing and redraw nothing.
            attachmentsGridView.setAdapter((ListAdapter)null);
        }

        UserModel profile = ProfileRepository.INSTANCE.getCurrentProfile();
        Integer loggedInUserId = profile != null ? profile.getId() : null;
        // Follow-up controls show only when a profile with a non-null id exists and equals the
        // submission's user id; a null submission compares null with that id and fails.
        if (loggedInUserId != null && Intrinsics.areEqual(currentSubmission != null ? currentSubmission.getUserId() : null, loggedInUserId)) {
            AppCompatButton followUpButton = (AppCompatButton)this.findCachedView(ViewId.followUpButton);
            followUpButton.setVisibility(View.VISIBLE);
            TextView followUpLabel = (TextView)this.findCachedView(ViewId.followUpLabel);
            followUpLabel.setVisibility(View.VISIBLE);
        } else {
            AppCompatButton followUpButton = (AppCompatButton)this.findCachedView(ViewId.followUpButton);
            // INVISIBLE, so the button and label keep their space in the layout.
            followUpButton.setVisibility(View.INVISIBLE);
            TextView followUpLabel = (TextView)this.findCachedView(ViewId.followUpLabel);
            followUpLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancels the tracked calls, empties the set and resets failed thumbnail ids on the adapter
     * currently in the grid.
     */
    private final void clearPendingCalls() {
        for (Call call : this.pendingCalls) {
            // Only calls that have neither started nor been cancelled are cancelled.
            if (!call.isExecuted() && !call.isCanceled()) {
                call.cancel();
            }
        }

        this.pendingCalls.clear();
        // This runs before updateViews replaces the adapter, so it clears the old adapter's set.
        AttachmentAdapter adapter = this.getAttachmentAdapter();
        if (adapter != null) {
            Set failedThumbnailIds = adapter.getFailedThumbnailIds();
            if (failedThumbnailIds != null) {
                failedThumbnailIds.clear();
            }
        }

    }

    /**
     * Opens an email chooser addressed to ContactActivity's address, with the submission id in the
     * subject.
     */
    private final void composeFollowUpEmail() {
        SubmissionRequest currentSubmission = this.submission;
        Integer submissionId = currentSubmission != null ? currentSubmission.getId() : null;
        // Without a submission id the button press does nothing.
        if (submissionId != null) {
            // The message/rfc822 type asks the chooser for apps that send email.
            ShareCompat.IntentBuilder.from(this).setType("message/rfc822")
                    .setChooserTitle(R.string.email_indigo_consulting_group)
                    .addEmailTo(ContactActivity.companion.getEmailAddress())
                    .setSubject(this.getString(R.string.following_up_submission, submissionId))
                    .startChooser();
        }

    }

    /**
     * Single instance of the nested Companion class.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

    /**
     * Looks each id up once and serves it from the map after that; lookups that return null are
     * stored but not reused, because a null hit triggers findViewById again.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code for request 1 reloads, including a cancelled edit, so the screen always
        // reflects the repository after editing.
        if (requestCode == 1) {
            this.loadSubmission();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findCachedView call, since cached views come from this layout.
        this.setContentView(R.layout.activity_submission_details);
        // Scroll bars are turned off on the attachment grid.
        ExpandableGridView gridView = (ExpandableGridView)this.findCachedView(ViewId.attachmentsGridView);
        gridView.setVerticalScrollBarEnabled(false);
        gridView = (ExpandableGridView)this.findCachedView(ViewId.attachmentsGridView);
        // The listener is attached before loadSubmission and reads the submission field on each
        // click, so it follows later reloads.
        gridView.setOnItemClickListener((AdapterView.OnItemClickListener)(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SubmissionRequest currentSubmission = SubmissionDetailsActivity.this.submission;
                if (currentSubmission != null) {
                    List attachments = currentSubmission.getAttachments();
                    if (attachments != null) {
                        // Grid positions match the attachment list the adapter was built from; a
                        // position outside the list gives null and the click is ignored.
                        Attachment attachment = (Attachment)CollectionsKt.getOrNull(attachments, position);
                        if (attachment != null) {
                            SubmissionDetailsActivity.this.openAttachment(attachment);
                        }
                    }
                }

            }
        }));
        // Loads and shows the submission once the grid listener is in place.
        this.loadSubmission();
        ((AppCompatButton)this.findCachedView(ViewId.followUpButton)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SubmissionDetailsActivity.this.composeFollowUpEmail();
            }
        }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled;
        // The edit menu is inflated only for editable submissions; otherwise the superclass
        // decides what the menu returns.
        if (this.canEditSubmission()) {
            this.getMenuInflater().inflate(R.menu.menu_submission, menu);
            handled = true;
        } else {
            handled = super.onCreateOptionsMenu(menu);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // A null item, or any item other than edit, goes to the superclass.
        if (item != null) {
            int itemId = item.getItemId();
            // Editability is checked again on selection, because the user's sites can change after
            // the menu was built.
            if (itemId == R.id.action_edit && this.canEditSubmission()) {
                this.openEditSubmission();
                handled = true;
                return handled;
            }
        }

        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Holds no members; it exists only as the type of the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Public entry that ignores its marker argument and delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
