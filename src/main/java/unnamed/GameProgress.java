package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameProgress extends BaseRecord {
    public int score = 280;
    short attempts = 0;
    byte flags = 0;
    short stage = 0;

    public GameProgress() {
        setType(getType());
    }

    public final short getType() {
        return 1;
    }

    public final void addScore(int points) {
        this.score += points;
        // Score never drops below zero, and every change is saved at once.
        this.score = (this.score < 0) ? 0 : this.score;
        save();
    }

    public final void addAttempt() {
        this.attempts++;
        save();
    }

    public final void setStage(short stageNum) {
        this.stage = stageNum;
        save();
    }

    /**
     * The order must match serialize: int score, short attempts, short stage, byte flags, 9 bytes
     * in all.
     */
    public final void deserialize(byte[] data) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        this.score = dataStream.readInt();
        this.attempts = dataStream.readShort();
        this.stage = dataStream.readShort();
        this.flags = dataStream.readByte();
        dataStream.close();
        byteStream.close();
    }

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        dataStream.writeInt(this.score);
        dataStream.writeShort(this.attempts);
        dataStream.writeShort(this.stage);
        dataStream.writeByte(this.flags);
        byte[] result = byteStream.toByteArray();
        dataStream.close();
        byteStream.close();
        return result;
    }
}
