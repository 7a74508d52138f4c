/*
 * Stands in for the push e-mail server's request parser: splits a request payload of the client
 * (fields separated by '|', with '\|' and '\\' escapes, as StringUtils.escape writes them) and
 * reads the upload parts ("|name|size|bytes") that follow the body field of a send.
 */
package pushserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Request {
    final byte[] payload;
    /** start offsets of the fields in payload, and the offset just past each field */
    private final List<int[]> spans = new ArrayList<int[]>();

    Request(byte[] payload) {
        this.payload = payload;
        int start = 0;
        int backslashes = 0;
        for (int i = 0; i < payload.length; i++) {
            byte b = payload[i];
            if (b == '|' && backslashes % 2 == 0) {
                spans.add(new int[] { start, i });
                start = i + 1;
            }
            backslashes = b == '\\' ? backslashes + 1 : 0;
        }
        spans.add(new int[] { start, payload.length });
    }

    int count() {
        return spans.size();
    }

    /** Field i, unescaped, or "" when there is none. */
    String field(int i) {
        if (i >= spans.size()) {
            return "";
        }
        int[] s = spans.get(i);
        String raw = new String(payload, s[0], s[1] - s[0], StandardCharsets.UTF_8);
        if (raw.indexOf('\\') < 0) {
            return raw;
        }
        StringBuilder b = new StringBuilder(raw.length());
        for (int k = 0; k < raw.length(); k++) {
            char c = raw.charAt(k);
            if (c == '\\' && k + 1 < raw.length() && (raw.charAt(k + 1) == '|' || raw.charAt(k + 1) == '\\')) {
                c = raw.charAt(++k);
            }
            b.append(c);
        }
        return b.toString();
    }

    long number(int i, long otherwise) {
        try {
            return Long.parseLong(field(i).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static final class Part {
        final String name;
        final byte[] bytes;

        Part(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    /** The parts after field lastField: "|name|size|" and size raw bytes, repeated. */
    List<Part> parts(int lastField) {
        List<Part> parts = new ArrayList<Part>();
        if (lastField >= spans.size()) {
            return parts;
        }
        int pos = spans.get(lastField)[1];
        while (pos < payload.length && payload[pos] == '|') {
            int nameEnd = indexOf(pos + 1);
            int sizeEnd = indexOf(nameEnd + 1);
            if (nameEnd < 0 || sizeEnd < 0) {
                break;
            }
            String name = new String(payload, pos + 1, nameEnd - pos - 1, StandardCharsets.UTF_8);
            int size = Integer.parseInt(new String(payload, nameEnd + 1, sizeEnd - nameEnd - 1, StandardCharsets.US_ASCII).trim());
            int from = sizeEnd + 1;
            int to = Math.min(payload.length, from + size);
            byte[] bytes = new byte[to - from];
            System.arraycopy(payload, from, bytes, 0, bytes.length);
            parts.add(new Part(name, bytes));
            pos = to;
        }
        return parts;
    }

    private int indexOf(int from) {
        for (int i = from; i < payload.length; i++) {
            if (payload[i] == '|') {
                return i;
            }
        }
        return -1;
    }
}
