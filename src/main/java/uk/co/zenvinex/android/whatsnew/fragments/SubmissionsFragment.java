/*
 * A shared base for screens that list submissions. It binds a RecyclerView to a SubmissionAdapter
 * over a list it owns and subscribes to NotificationCenter for submission and profile fetches,
 * login and logout. It calls the subclass's resetViews when the view is created, on resume and
 * after each notification. resetViews feeds setSubmissions, which replaces the list, switches
 * between the list and the empty-state label, and starts thumbnail downloads whose results update
 * the adapter's set of failed ids. Posted runnables check for the view or adapter before acting,
 * since they may run after onDestroyView has removed the observers and dropped the adapter.
 */
package uk.co.zenvinex.android.whatsnew.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds;
import uk.co.zenvinex.android.whatsnew.activities.SubmissionDetailsActivity;
import uk.co.zenvinex.android.whatsnew.adapters.SubmissionAdapter;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.Attachment;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;
import uk.co.zenvinex.android.whatsnew.models.NotificationCenter;
import uk.co.zenvinex.android.whatsnew.models.RecyclerItemTouchListener;
import uk.co.zenvinex.android.whatsnew.network.AttachmentManager;
import uk.co.zenvinex.android.whatsnew.network.ProfileRepository;
import uk.co.zenvinex.android.whatsnew.network.SubmissionRepository;

/**
 * Lists submissions in a RecyclerView, or an empty-state label when there are none. Subclasses
 * choose which submissions through resetViews, which hands them to setSubmissions.
 */
public abstract class SubmissionsFragment extends Fragment {
    /**
     * The list the adapter reads; setSubmissions replaces its contents.
     */
    private final List<SubmissionRequest> submissions = new ArrayList<>();
    /**
     * Ids of attachments whose thumbnail download is under way, so a reset while it runs does not
     * start another.
     */
    private final Set<Integer> pendingThumbnailIds = new LinkedHashSet<>();
    /**
     * Null from onDestroyView until the next onViewCreated; callbacks that find it null do
     * nothing.
     */
    private SubmissionAdapter adapter;
    /**
     * Holds views of the current view hierarchy only; onDestroyView clears it.
     */
    private HashMap viewCache;

    /**
     * Builds the list for the current user and hands it to setSubmissions.
     */
    public abstract void resetViews();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_submissions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        RecyclerView recyclerView = (RecyclerView)view.findViewById(ResourceIds.ViewId.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter is given this same list object, so whatever setSubmissions puts in it is
        // shown after notifyDataSetChanged.
        SubmissionAdapter submissionAdapter = new SubmissionAdapter(this.submissions);
        this.adapter = submissionAdapter;
        recyclerView.setAdapter(submissionAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(context, new ItemSelectedHandler()));
        // Each of these changes either the submissions or whose submissions are "mine".
        NotificationCenter.INSTANCE.addObserver(this, SubmissionRepository.INSTANCE.getEndFetchingAction(), new ResetViewsObserver());
        NotificationCenter.INSTANCE.addObserver(this, ProfileRepository.INSTANCE.getEndFetchingAction(), new ResetViewsObserver());
        NotificationCenter.INSTANCE.addObserver(this, ApiClient.INSTANCE.getLoginAction(), new ResetViewsObserver());
        NotificationCenter.INSTANCE.addObserver(this, ApiClient.INSTANCE.getLogoutAction(), new ResetViewsObserver());
        // Fills the list as soon as the views exist, without waiting for a notification.
        this.resetViews();
    }

    /**
     * Refreshes on return from another screen, so a submission just uploaded is listed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only when a view exists, because setSubmissions needs the views.
        if (this.getView() != null) {
            this.resetViews();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Observers are removed first so no further resets are scheduled, though a reset already
        // posted still runs and finds no view.
        NotificationCenter.INSTANCE.removeObserver(this);
        this.adapter = null;
        // The cached views belong to the destroyed hierarchy; keeping them would return stale
        // views after the view is recreated.
        this.clearViewCache();
    }

    /**
     * Shows the given submissions, or the empty-state label when there are none, and starts
     * downloading the primary thumbnails that are not on disk yet.
     */
    public final void setSubmissions(List<SubmissionRequest> submissions) {
        Intrinsics.checkParameterIsNotNull(submissions, "submissions");
        // The contents are copied, so later changes to the caller's list do not reach the adapter.
        this.submissions.clear();
        this.submissions.addAll(submissions);
        SubmissionAdapter submissionAdapter = this.adapter;
        if (submissionAdapter != null) {
            submissionAdapter.notifyDataSetChanged();
        }

        RecyclerView recyclerView = (RecyclerView)this.findViewCached(ResourceIds.ViewId.recyclerView);
        TextView emptyStateLabel = (TextView)this.findViewCached(ResourceIds.ViewId.emptyStateLabel);
        // Both lookups give null while there is no view, and the visibility change is then
        // skipped.
        if (recyclerView != null && emptyStateLabel != null) {
            boolean empty = this.submissions.isEmpty();
            recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
            emptyStateLabel.setVisibility(empty ? View.VISIBLE : View.GONE);
        }

        for (SubmissionRequest submission : this.submissions) {
            Attachment attachment = submission.getPrimaryAttachment();
            if (attachment != null) {
                File thumbnailFile = attachment.getThumbnailFile();
                // A missing file reference and a file not yet on disk both start a download; an
                // existing file is used as is.
                if (thumbnailFile == null || !thumbnailFile.exists()) {
                    this.downloadThumbnail(attachment);
                }
            }
        }
    }

    /**
     * On success the row is redrawn with the thumbnail; on failure the attachment id goes into
     * the adapter's set, which SubmissionAdapter matches against each row's primary attachment id,
     * so the row shows an icon instead of the spinner.
     */
    private final void downloadThumbnail(Attachment attachment) {
        final Integer attachmentId = attachment.getId();
        // Set.add returns false for an id already in the set, so repeated resets start at most one
        // download per attachment.
        if (!this.pendingThumbnailIds.add(attachmentId)) {
            return;
        }

        AttachmentManager.INSTANCE.downloadThumbnail(attachment, new ThumbnailDownloadedHandler(attachmentId));
    }

    private final void openSubmission(int position) {
        // Rejects negative or out-of-range positions, such as a touch that does not land on a row.
        if (position < 0 || position >= this.submissions.size()) {
            return;
        }

        Integer submissionId = this.submissions.get(position).getId();
        Context context = this.getContext();
        if (submissionId == null || context == null) {
            return;
        }

        Intent intent = new Intent(context, SubmissionDetailsActivity.class);
        // The id is passed as an int extra named "submissionId".
        intent.putExtra("submissionId", submissionId.intValue());
        this.startActivity(intent);
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * Returns null while the fragment has no view.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            View rootView = this.getView();
            // Nothing is cached in this case, so a later call made once the view exists will find
            // it.
            if (rootView == null) {
                return null;
            }

            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Notifications may arrive on any thread; the reset runs on the main thread, and only while
     * the view still exists.
     */
    private final class ResetViewsObserver extends Lambda implements Function1 {
        ResetViewsObserver() {
            super(1);
        }

        public final void onNotification(Map userInfo) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    // The reset is skipped when the view was destroyed between the notification
                    // and this runnable.
                    if (SubmissionsFragment.this.getView() != null) {
                        SubmissionsFragment.this.resetViews();
                    }
                }
            });
        }

        @Override
        public Object invoke(Object arg) {
            this.onNotification((Map)arg);
            return Unit.INSTANCE;
        }
    }

    private final class ItemSelectedHandler extends Lambda implements Function1 {
        ItemSelectedHandler() {
            super(1);
        }

        @Override
        public Object invoke(Object position) {
            SubmissionsFragment.this.openSubmission(((Integer)position).intValue());
            return Unit.INSTANCE;
        }
    }

    private final class ThumbnailDownloadedHandler extends Lambda implements Function2 {
        /**
         * The id this download was started for, carried so the result can update the pending and
         * failed sets.
         */
        private final Integer attachmentId;

        ThumbnailDownloadedHandler(Integer attachmentId) {
            super(2);
            this.attachmentId = attachmentId;
        }

        public final void onResult(Attachment downloaded, final Error error) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    // Cleared even when the adapter is gone, so a later view can start the
                    // download again.
                    SubmissionsFragment.this.pendingThumbnailIds.remove(attachmentId);
                    SubmissionAdapter submissionAdapter = SubmissionsFragment.this.adapter;
                    if (submissionAdapter == null) {
                        return;
                    }

                    if (error != null) {
                        // A failure adds the id and a success removes it, so a later successful
                        // download clears the icon a failure put there.
                        submissionAdapter.getFailedThumbnailIds().add(attachmentId);
                    } else {
                        submissionAdapter.getFailedThumbnailIds().remove(attachmentId);
                    }
                    // Redraws every row, because this handler does not know which row shows the
                    // attachment.
                    submissionAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public Object invoke(Object downloaded, Object error) {
            this.onResult((Attachment)downloaded, (Error)error);
            return Unit.INSTANCE;
        }
    }
}
