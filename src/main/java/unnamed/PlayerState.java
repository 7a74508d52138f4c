/*
 * Keeps player progress (points starting at 280, streak, level, flags) and persists it through
 * RecordStateStore, calling loadRecord with 1 on construction. addPoints, incrementStreak and
 * setLevel each call save after changing a field. The stored form is 9 bytes: int points, short
 * streak, short level, byte flags, and load reads back in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayerState extends RecordStateStore {

    public int points = 280;
    short streak = 0;
    byte flags = 0;
    short level = 0;

    public PlayerState() {
        super();
        loadRecord((short) 1);
    }

    public final short getVersion() {
        return (short) 1;
    }

    public final void addPoints(int p_points) {
        points += p_points;
        // Points never go negative: 50 plus -80 gives -30, which is clamped to 0.
        points = points < 0 ? 0 : points;
        save();
    }

    public final void incrementStreak() {
        streak++;
        save();
    }

    public final void setLevel(short p_level) {
        level = p_level;
        save();
    }

    public final void load(byte[] p_rawBytes) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(p_rawBytes);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        // The read order must match toBytes exactly, or fields get swapped bytes.
        points = dataInputStream.readInt();
        streak = dataInputStream.readShort();
        level = dataInputStream.readShort();
        flags = dataInputStream.readByte();
        dataInputStream.close();
        byteArrayInputStream.close();
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeInt(points);
        dataOutputStream.writeShort(streak);
        dataOutputStream.writeShort(level);
        dataOutputStream.writeByte(flags);
        // DataOutputStream writes straight into the byte array, so the bytes are complete before
        // close.
        byte[] result = byteArrayOutputStream.toByteArray();
        dataOutputStream.close();
        byteArrayOutputStream.close();
        return result;
    }
}
