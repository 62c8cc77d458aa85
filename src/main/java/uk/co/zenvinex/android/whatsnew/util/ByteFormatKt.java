/*
 * Turns a byte count into a whole number with a unit, dividing by 1024 for each step up to GiB.
 */
package uk.co.zenvinex.android.whatsnew.util;

public final class ByteFormatKt {

    /**
     * Convert byte count to human readable expanded unit
     *
     */
    public static final String formatByteSize(long byteCount) {
        if (byteCount <= 0) {
            return "0 bytes";
        }

        String[] unit = new String[]{"KiB", "MiB", "GiB"};
        String unitName = "bytes";

        // Division truncates: 1536 gives "1 KiB", 3221225472 gives "3 GiB", and anything larger
        // stays in GiB.
        for (String largerUnit : unit) {
            if (byteCount >= 1024) {
                byteCount = byteCount / 1024;
                unitName = largerUnit;
            }
        }

        return byteCount + " " + unitName;
    }
}
