package uk.co.zenvinex.android.whatsnew.api;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;

/**
 * Class for dealing with File objects, that are able to record progress
 */
public final class FileRequestBody extends RequestBody {
    //Reference to the file that we are going to stream
    private final File file;
    //Store the mime type for the file
    private final String mimeType;
    //A callback for informing the Manager how much data we have read
    private final Function1<Long, Unit> progressCallback;

    //The chunk size to progress through a file with
    private static long chunkSize = 2048;

    /**
     * Override the constructor
     * @param file The file to stream
     * @param mimeType The type of the file
     * @param progressCallback The callback to give progress updates
    */
    @SuppressWarnings("unchecked")
    public FileRequestBody(File file, String mimeType, Function1<? super Long, Unit> progressCallback) {
        this.file = file;
        this.mimeType = mimeType;
        // The callback is only ever invoked with Long values, which this cast relies on.
        this.progressCallback = (Function1<Long, Unit>) progressCallback;
    }

    //Function to return the content type
    @Override
    public MediaType contentType() {
        // mimeType must parse as a media type such as "image/jpeg"; an unparseable value makes
        // this throw instead of sending no content type.
        MediaType mediaType = MediaType.parse(mimeType);
        if (mediaType == null) {
            throw new NullPointerException();
        }
        return mediaType;
    }

    //Helper function to write the bytes progressively whilst telling the API (via a callback) how much progress has been made
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        //Read chunks of the file into the sink, then tell the app how much was written
        Source source = null;
        // The file is opened afresh on every call, so the body can be written more than once, and
        // each write reports its bytes to the callback again. Each chunk is at most 2048 bytes,
        // and the callback gets that chunk's count, not a running total. Flushing after each chunk
        // lets the reported progress follow bytes handed on by the sink rather than bytes still
        // buffered.
        try {
            //Try to open a stream to our file data (this does mean re-opening it)
            source = Okio.source(file);
            //Go and loop around whilst we are still reading bytes
            while (true) {
                //Read & write some bytes to the buffer
                long read = source.read(sink.buffer(), chunkSize);
                //Break when we have reached the end of the file
                if (read == -1L) break;
                //Update the progress with how much we have sent in this chunk
                progressCallback.invoke(read);
                //Flush the sink
                sink.flush();
            }
        } finally {
            //Close the source
            if (source != null) Util.closeQuietly(source);
        }
    }

    //Return the length of the file
    @Override
    public long contentLength() {
        // This must match the bytes writeTo sends; a missing file reports 0.
        return file.length();
    }
}
