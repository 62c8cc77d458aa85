package uk.co.zenvinex.android.whatsnew.models;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds;
import uk.co.zenvinex.android.whatsnew.api.Attachment;

/**
 * Fills an attachments grid: one cell per attachment, in list order, then, when showAddItem is
 * true, one "add" cell.
 */
public final class AttachmentAdapter extends BaseAdapter {
    /**
     * The caller's list itself, not a copy; the caller changes it and then calls
     * notifyDataSetChanged.
     */
    private final List<Attachment> attachments;
    private final boolean showAddItem;
    /**
     * Ids of attachments whose thumbnail could not be had; their cells show an icon instead of the
     * spinner. The live set is handed out, so callers change it in place and then notify.
     */
    private final Set<Integer> failedThumbnailIds = new LinkedHashSet<>();

    public AttachmentAdapter(List<Attachment> attachments, boolean showAddItem) {
        Intrinsics.checkParameterIsNotNull(attachments, "attachments");
        this.attachments = attachments;
        this.showAddItem = showAddItem;
    }

    public final List<Attachment> getAttachments() {
        return this.attachments;
    }

    public final Set<Integer> getFailedThumbnailIds() {
        return this.failedThumbnailIds;
    }

    @Override
    public int getCount() {
        return this.attachments.size() + (this.showAddItem ? 1 : 0);
    }

    /**
     * The add cell has no item and gives null.
     */
    @Override
    public Object getItem(int position) {
        return position < this.attachments.size() ? this.attachments.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every branch sets the image, the spinner and the plus icon, so a recycled cell keeps nothing
     * from the cell it showed before.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment, parent, false);
        }

        ImageView imageView = (ImageView)view.findViewById(ResourceIds.ViewId.imageView);
        ProgressBar progressBar = (ProgressBar)view.findViewById(ResourceIds.ViewId.indeterminateProgressBar);
        ImageView plusImageView = (ImageView)view.findViewById(ResourceIds.ViewId.plusImageView);

        if (position >= this.attachments.size()) {
            imageView.setImageBitmap((Bitmap)null);
            progressBar.setVisibility(View.INVISIBLE);
            plusImageView.setVisibility(View.VISIBLE);
            return view;
        }

        plusImageView.setVisibility(View.GONE);
        Attachment attachment = this.attachments.get(position);
        File thumbnailFile = attachment.getThumbnailFile();
        if (thumbnailFile != null && thumbnailFile.exists()) {
            // A thumbnail on disk that cannot be decoded shows the icon rather than a spinner.
            Bitmap bitmap = attachment.loadThumbnail();
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.document);
            }
            progressBar.setVisibility(View.INVISIBLE);
        } else if (attachment.getThumbnailDownloadPath() == null || this.failedThumbnailIds.contains(attachment.getId())) {
            // Nothing to download, or the download failed: the icon SubmissionAdapter uses for an
            // attachment without a thumbnail.
            imageView.setImageResource(R.drawable.document);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            // The thumbnail is still on its way.
            imageView.setImageBitmap((Bitmap)null);
            progressBar.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
