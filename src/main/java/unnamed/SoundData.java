/*
 * Sound record of type 6 whose stored form is the raw byte array itself, with no header or
 * copying.
 */
package unnamed;

public final class SoundData extends BaseRecord {

    public byte[] data = null;

    public SoundData() {
        setType((short) 6);
    }

    public SoundData(byte[] d) {
        this();
        data = d;
    }

    /**
     * Returns 6 whatever setType was given, matching the value the constructor sets.
     */
    public short getType() {
        return (6);
    }

    public void setData(byte[] d) {
        data = d;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The record holds the sound bytes as they are.
     */
    public byte[] serialize() {
        return data;
    }

    public void deserialize(byte[] d) {
        data = d;
    }

}
