/*
 * Wraps a raw byte array with an int tag saying what kind of payload it holds; the tag is meant to
 * be one of the TYPE_ constants.
 */
package ch.sydelin.tvplus.model;

public class DataWrapper {

    public static final int TYPE_CHANNEL_GROUP = 0;
    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_SHOW = 3;
    /**
     * No constant here uses the value 4.
     */
    public static final int TYPE_BITMAP = 5;



    private byte[] data;
    private int type;

    public DataWrapper(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
