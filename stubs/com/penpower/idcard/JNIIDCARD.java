/*
 * Stand-in for a third-party native ID-card engine (a native library with a Java front class),
 * which can't be had here. It recognizes nothing: Init remembers the data directory, and
 * IDCard_Understanding_Jpeg_Buffer writes an empty field list (a 0 at the start of the buffer) and
 * returns 0, or returns -1 when Init has not run.
 */
package com.penpower.idcard;

public class JNIIDCARD {
    private static String dataPath;

    public static int Init(byte[] path) {
        dataPath = new String(path);
        return 0;
    }

    /**
     * The real engine writes its records as [field id, length, that many chars] into fields, up to
     * capacity shorts, and ends the list with a 0.
     */
    public static int IDCard_Understanding_Jpeg_Buffer(byte[] jpeg, int length, short[] fields, int capacity, byte[] key) {
        if (dataPath == null) {
            return -1;
        }
        fields[0] = 0;
        return 0;
    }
}
