package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** The two response sinks: gzip text responses and streamed binary downloads. */
public class ResponseSinkTest {

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(packed);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return packed.toByteArray();
    }

    @Test
    public void textResponseIsGunzippedAndPlainTextPassesThrough() throws Exception {
        String text = "0|sid|Grüße \\| aus Köln|" + new String(new char[3000]).replace('\0', 'x');
        byte[] packed = gzip(text);
        CompressedStream sink = new CompressedStream(true);
        sink.begin(packed.length);
        sink.write(packed, 0, 10);
        sink.write(packed, 10, packed.length - 10);
        assertEquals(0, sink.getResultCode());
        assertEquals(text, new String(sink.readBytes(), "UTF-8"));

        // not gzip: the bytes are taken as they are
        CompressedStream plain = new CompressedStream(true);
        plain.write("3|".getBytes(), 0, 2);
        assertEquals(3, plain.getResultCode());
    }

    @Test
    public void downloadStatusMaySplitAcrossChunksAndResetStartsOver() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DownloadSink sink = new DownloadSink(file);
        sink.write("3".getBytes(), 0, 1);
        assertEquals(-1, sink.getResultCode());
        sink.write("|".getBytes(), 0, 1);
        assertEquals(3, sink.getResultCode());

        // a second answer after a re-login (code 3) goes into the same sink after reset
        sink.reset();
        sink.write("0|PK\u0003\u0004".getBytes("ISO-8859-1"), 0, 6);
        sink.write("rest".getBytes(), 0, 4);
        assertEquals(0, sink.getResultCode());
        assertEquals("PK\u0003\u0004rest", new String(file.toByteArray(), "ISO-8859-1"));
    }
}
