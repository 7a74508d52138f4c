package unnamed;

public final class BinaryItem extends TypedItem {

    public byte[] data = null;

    public BinaryItem() {
        setItemType((short) 6);
    }

    public BinaryItem(byte[] d) {
        this();
        data = d;
    }

    public short getItemType() {
        return (6);
    }

    public void setData(byte[] d) {
        data = d;
    }

    public byte[] getData() {
        return data;
    }

}
