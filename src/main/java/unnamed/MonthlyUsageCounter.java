/*
 * Keeps two running totals for the current calendar month and one combined figure for the month
 * before, stored as a record through RecordStateStore. addLow and addCount each check the month
 * first; on a change they fold both running values into previousMillis before restarting. lowTotal
 * and totalCount only grow inside the object and are not written by toBytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public final class MonthlyUsageCounter extends RecordStateStore {
    public long totalCount;
    public long lowTotal;
    public long runMillis;
    public long runCount;
    public long previousMillis;

    /**
     * Calendar month index, 0 to 11, of the last update, in the offset-adjusted time from
     * currentMonth.
     */
    private byte lastMonth;

    public MonthlyUsageCounter() {
        this.runMillis = 0L;
        this.runCount = 0L;
        this.previousMillis = 0L;
        this.lastMonth = currentMonth();
        loadRecord((short) 4);
        // Reset after loading, since the serialized form carries only the monthly fields.
        this.lowTotal = 0L;
        this.totalCount = 0L;
        save();
    }

    public final short getTypeId() {
        return 4;
    }

    public final void addLow(long delta) {
        this.lowTotal += delta;

        byte month;
        if ((month = currentMonth()) == lastMonth) {
            this.runMillis += delta;
            return;
        }
        // a new month started: keep last month's sum and restart the counters
        this.previousMillis = this.runMillis + this.runCount;
        this.runMillis = delta;
        this.runCount = 0L;
        this.lastMonth = month;
    }

    public final void addCount(long count) {
        this.totalCount += count;

        byte month;
        if ((month = currentMonth()) == lastMonth) {
            this.runCount += count;
            return;
        }
        this.previousMillis = this.runMillis + this.runCount;
        this.runMillis = 0L;
        this.runCount = count;
        this.lastMonth = month;
    }

    /**
     * Expects the 25-byte layout toBytes writes: three longs, then one byte, in the same order.
     */
    public final void fromBytes(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bais);
        this.runMillis = in.readLong();
        this.runCount = in.readLong();
        this.previousMillis = in.readLong();
        this.lastMonth = in.readByte();
        in.close();
        bais.close();
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeLong(this.runMillis);
        out.writeLong(this.runCount);
        out.writeLong(this.previousMillis);
        out.writeByte(this.lastMonth);
        byte[] result = baos.toByteArray();
        out.close();
        baos.close();
        return result;
    }

    private static byte currentMonth() {
        Calendar cal;
        (cal = Calendar.getInstance()).setTime(new Date(System.currentTimeMillis()
                + DateUtil.getOffsetHours() * 3600 * 1000));
        // Field 2 is Calendar.MONTH; because the time is first shifted by DateUtil's hour offset,
        // the month boundary moves by that many hours.
        return (byte) cal.get(2);
    }
}
