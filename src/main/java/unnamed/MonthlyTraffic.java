/*
 * Counts traffic for the current calendar month and keeps running totals. addIn and addOut add to
 * the totals, then either add to this month's counter or, on a new month, save last month's in
 * plus out as previousCount and restart both counters. serialize and deserialize carry only the
 * month counters and the month. The constructor saves the fresh record straight away.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

public final class MonthlyTraffic extends BaseRecord {
    public long inCount;
    public long outCount;
    public long totalIn;
    public long totalOut;
    public long previousCount;
    private byte month;

    public MonthlyTraffic() {
        this.inCount = 0L;
        this.outCount = 0L;
        this.previousCount = 0L;
        this.month = currentMonth();
        this.setType((short) 4);
        this.totalIn = 0L;
        this.totalOut = 0L;
        this.save();
    }

    /**
     * Matches the type set in the constructor.
     */
    public final short getType() {
        return 4;
    }

    public final void addIn(long count) {
        this.totalIn += count;
        byte month;
        // Example: inCount 300 and outCount 200 in month 0; addIn(50) in month 1 gives
        // previousCount 500, inCount 50, outCount 0.
        if ((month = currentMonth()) == this.month) this.inCount += count;
        else {
            // previousCount is replaced, not added to, so only the month before the change is
            // kept.
            this.previousCount = this.inCount + this.outCount;
            this.inCount = count;
            this.outCount = 0L;
            this.month = month;
        }
    }

    public final void addOut(long count) {
        this.totalOut += count;
        byte month;
        if ((month = currentMonth()) == this.month) this.outCount += count;
        else {
            this.previousCount = this.inCount + this.outCount;
            this.inCount = 0L;
            this.outCount = count;
            this.month = month;
        }
    }

    /**
     * Field order must match serialize: three longs, then one byte, 25 bytes in all. totalIn and
     * totalOut are neither read nor written.
     */
    public final void deserialize(byte[] data) throws IOException {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        this.inCount = dataInputStream.readLong();
        this.outCount = dataInputStream.readLong();
        this.previousCount = dataInputStream.readLong();
        this.month = dataInputStream.readByte();
        dataInputStream.close();
        byteArrayInputStream.close();
    }

    public final byte[] serialize() throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeLong(this.inCount);
        dataOutputStream.writeLong(this.outCount);
        dataOutputStream.writeLong(this.previousCount);
        dataOutputStream.writeByte(this.month);
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        dataOutputStream.close();
        byteArrayOutputStream.close();
        return byteArray;
    }

    private static byte currentMonth() {
        // Field 2 is Calendar.MONTH, 0 for January through 11 for December, so it fits a byte.
        return (byte) Calendar.getInstance().get(2);
    }
}
