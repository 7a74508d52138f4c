/*
 * Keeps a small progress record of type 1: a delay value that starts at 280, a ticks counter, a
 * stage number and a tries byte. addDelay, backoff and setStage each change one field and then
 * call the inherited save. serialize and deserialize turn the four fields into a byte array and
 * back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameProgress extends BaseRecord {
    public int delay = 280;
    short ticks = 0;
    /**
     * Only deserialize changes tries; no method here updates it.
     */
    byte tries = 0;
    short stage = 0;

    public GameProgress() {
        setType(getType());
    }

    public final short getType() {
        return 1;
    }

    /**
     * Negative points lower the delay; for example, delay 100 with points -150 gives -50, which is
     * clamped to 0 before the save.
     */
    public final void addDelay(int points) {
        this.delay += points;
        // The delay never drops below zero, and every change is saved at once.
        this.delay = (this.delay < 0) ? 0 : this.delay;
        save();
    }

    public final void backoff() {
        // ticks is a short, so past 32767 it wraps to -32768 under Java overflow rules.
        this.ticks++;
        save();
    }

    public final void setStage(short stageNum) {
        this.stage = stageNum;
        save();
    }

    /**
     * The order must match serialize: int delay, short ticks, short stage, byte tries, 9 bytes
     * in all.
     */
    public final void deserialize(byte[] data) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        this.delay = dataStream.readInt();
        this.ticks = dataStream.readShort();
        this.stage = dataStream.readShort();
        this.tries = dataStream.readByte();
        dataStream.close();
        byteStream.close();
    }

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        dataStream.writeInt(this.delay);
        dataStream.writeShort(this.ticks);
        dataStream.writeShort(this.stage);
        dataStream.writeByte(this.tries);
        byte[] result = byteStream.toByteArray();
        dataStream.close();
        byteStream.close();
        return result;
    }
}
