/*
 * A chained entry that keeps a hash, a name and a comma-separated byte value, and links to the
 * next entry through next.
 */
package unnamed;

final class CommaList {
    protected int hash;
    protected byte[] name;
    protected byte[] bytes;
    protected CommaList next;

    protected CommaList(int hash, byte[] name, byte[] bytes, CommaList next) {
        super();
        this.hash = hash;
        this.name = name;
        this.bytes = bytes;
        this.next = next;
    }

    public final void append(byte[] appendBytes) {
        // Builds a new array holding the old bytes, then a comma, then the new bytes, so "a"
        // appended with "b" becomes "a,b".
        byte[] aux = new byte[appendBytes.length + this.bytes.length + 1];
        System.arraycopy(this.bytes, 0, aux, 0, this.bytes.length);
        aux[this.bytes.length] = (byte) ',';
        System.arraycopy(appendBytes, 0, aux, this.bytes.length + 1, appendBytes.length);
        this.bytes = aux;
    }

    /**
     * Counts commas, which is one less than the number of values when no value itself holds a
     * comma.
     */
    public final int count() {
        int count = 0;
        int length = this.bytes.length;
        for (int i = 0; i < length; i++) {
            if (this.bytes[i] == (byte) ',') {
                count++;
            }
        }
        return count;
    }
}
