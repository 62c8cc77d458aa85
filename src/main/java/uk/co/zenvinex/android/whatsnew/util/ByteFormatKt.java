package uk.co.zenvinex.android.whatsnew.util;

public final class ByteFormatKt {

    /**
     * Convert byte count to human readable expanded unit
     *
     */
    public static final String formatByteSize(long $receiver) {
        // Zero and negative counts both print "0 bytes".
        if ($receiver <= 0) {
            return "0 bytes";
        }

        String[] unit = new String[]{"KiB", "MiB", "GiB"};
        String str = "bytes";

        // Integer division truncates, so 1536 gives "1 KiB". GiB is the largest unit, so larger
        // sizes stay in GiB.
        for (String unit_i : unit) {
            if ($receiver >= 1024) {
                $receiver = $receiver / 1024;
                str = unit_i;
            }
        }

        return $receiver + " " + str;
    }
}
