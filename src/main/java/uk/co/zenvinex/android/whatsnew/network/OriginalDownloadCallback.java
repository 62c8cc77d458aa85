package uk.co.zenvinex.android.whatsnew.network;

import a.e.a.b_2;
import a.e.a.c_2;
import a.e.b.d;
import a.g_2;

import java.io.File;

import uk.co.zenvinex.android.whatsnew.api.Attachment;

/**
 * Finishes an original-file download. On success it records the file on the attachment and then
 * reports it; on failure it reports only the error.
 */
final class OriginalDownloadCallback extends d implements b_2 {

    final c_2<? super Attachment, ? super Error, g_2> completion;
    final Attachment attachment;
    final File file;

    OriginalDownloadCallback(c_2<? super Attachment, ? super Error, g_2> completion, Attachment attachment, File file) {
        super(1);
        this.completion = completion;
        this.attachment = attachment;
        this.file = file;
    }

    @Override
    public Object a(Object p1) {
        onOriginalDownloaded((Error) p1);
        return g_2.a;
    }

    public final void onOriginalDownloaded(Error error) {
        if(error != null) {
            completion.a(null, error);
        }
        else {
            // Set before completion so the callback already sees the file.
            attachment.setOriginalFile(file);
            completion.a(attachment, null);
        }
    }
}
