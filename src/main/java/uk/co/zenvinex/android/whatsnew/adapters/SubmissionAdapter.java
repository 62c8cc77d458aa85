/*
 * Supplies a list of submission requests to a RecyclerView, one inflated row per item. Binding
 * chooses each row's image from its attachments and from a set of attachment ids that forces an
 * icon. Other code reaches that set through getFailedThumbnailIds. Each row also shows the site
 * name and the creation date, with "?" when either is missing.
 */
package uk.co.zenvinex.android.whatsnew.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds;
import uk.co.zenvinex.android.whatsnew.api.Attachment;
import uk.co.zenvinex.android.whatsnew.api.SiteModel;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;

public final class SubmissionAdapter extends RecyclerView.Adapter<SubmissionAdapter.SubmissionViewHolder> {

    /**
     * The caller's list is kept as it is given, so the item count and each binding read its
     * current contents.
     */
    private final List<SubmissionRequest> submissions;

    public SubmissionAdapter(List<SubmissionRequest> submissions) {
        this.submissions = submissions;
    }

    @Override
    public int getItemCount() {
        return submissions.size();
    }

    @Override
    public SubmissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(SubmissionViewHolder holder, int position) {
        bindSubmission(holder, position);
    }

    public SubmissionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, but the parent is still
        // passed so the row gets layout params from it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_submission, parent, false);

        return new SubmissionViewHolder(view);
    }

    public void bindSubmission(SubmissionViewHolder holder, int position) {
        SubmissionRequest sub = this.submissions.get(position);
        // Items whose primary attachment id is in the set show an icon instead of the thumbnail
        final Attachment primaryAttachment = sub.getPrimaryAttachment();
        // With no primary attachment the lookup key is null, and bind shows an icon in that case
        // whatever the set holds.
        holder.bind(sub, this.failedThumbnailIds.contains(primaryAttachment != null ? primaryAttachment.getId() : null));
    }




    /**
     * Keeps insertion order; the adapter never adds to this set itself and only reads it in
     * bindSubmission.
     */
    private final Set<Integer> failedThumbnailIds = new LinkedHashSet();

    public static final class SubmissionViewHolder extends RecyclerView.ViewHolder {

        public static final Companion companion = new Companion();

        /**
         * One formatter shared by every holder: day, full month name, year, a dash, then 24-hour
         * time, with English month names from Locale.UK.
         */
        private static final SimpleDateFormat dateFormat
                = new SimpleDateFormat("d MMMM yyyy - HH:mm", Locale.UK);

        private final View view;

        public SubmissionViewHolder(View view) {
            super(view);
            this.view = view;
        }

        public final void bind(SubmissionRequest submission, boolean forceIcon) {
            List<Attachment> attachments = submission.getAttachments();

            final Attachment primaryAttachment = submission.getPrimaryAttachment();
            // The document icon is shown when attachments exist but no thumbnail is used, and the
            // no-media icon when the list is null or empty; the spinner is hidden in both cases.
            if (forceIcon || primaryAttachment == null) {
                if (attachments != null && attachments.size() > 0) {
                    ((ProgressBar) view.findViewById(ResourceIds.ViewId.indeterminateProgressBar)).setVisibility(View.INVISIBLE);
                    ((ImageView) view.findViewById(ResourceIds.ViewId.imageView)).setImageResource(R.drawable.document);
                } else {
                    ((ProgressBar) view.findViewById(ResourceIds.ViewId.indeterminateProgressBar)).setVisibility(View.INVISIBLE);
                    ((ImageView) view.findViewById(ResourceIds.ViewId.imageView)).setImageResource(R.drawable.no_media);
                }
            } else {
                // A null bitmap keeps the spinner shown and clears the image, so a reused row does
                // not show the previous item's picture.
                Bitmap bitmap = primaryAttachment.loadThumbnail();
                if (bitmap != null) {
                    ((ProgressBar) view.findViewById(ResourceIds.ViewId.indeterminateProgressBar)).setVisibility(View.INVISIBLE);
                    ((ImageView) view.findViewById(ResourceIds.ViewId.imageView)).setImageBitmap(bitmap);
                } else {
                    ((ProgressBar) view.findViewById(ResourceIds.ViewId.indeterminateProgressBar)).setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(ResourceIds.ViewId.imageView)).setImageBitmap(null);
                }
            }

            final SiteModel site = submission.getSite();
            // A missing site and a missing site name both fall back to "?".
            final String siteName = site != null ? site.getName() : null;
            ((TextView) view.findViewById(ResourceIds.ViewId.siteNameLabel)).setText(siteName != null ? siteName : "?");

            final Date date = submission.getCreatedAt();
            if (date != null) {
                ((TextView) view.findViewById(ResourceIds.ViewId.dateLabel)).setText(dateFormat.format(date));
            } else {
                ((TextView) view.findViewById(ResourceIds.ViewId.dateLabel)).setText("?");
            }
        }

        public static final class Companion {

            private Companion() {
            }

        }
    }

    public final Set<Integer> getFailedThumbnailIds() {
        return this.failedThumbnailIds;
    }
}
