/*
 * Completion used by AttachmentManager.downloadOriginal, given the download's error or null. On
 * error it forwards the error with a null attachment. Otherwise it records the downloaded file on
 * the attachment and passes the attachment back.
 */
package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import java.io.File;

import uk.co.zenvinex.android.whatsnew.api.Attachment;

final class OriginalDownloadCallback extends Lambda implements Function1 {

    final Function2<? super Attachment, ? super Error, Unit> completion;
    final Attachment attachment;
    final File file;

    OriginalDownloadCallback(Function2<? super Attachment, ? super Error, Unit> completion, Attachment attachment, File file) {
        super(1);
        this.completion = completion;
        this.attachment = attachment;
        this.file = file;
    }

    @Override
    public Object invoke(Object error) {
        onOriginalDownloaded((Error) error);
        return Unit.INSTANCE;
    }

    public final void onOriginalDownloaded(Error error) {
        if(error != null) {
            completion.invoke(null, error);
        }
        else {
            // The file is set before completion runs, so the callback already sees the original
            // file on the attachment.
            attachment.setOriginalFile(file);
            completion.invoke(attachment, null);
        }
    }
}
