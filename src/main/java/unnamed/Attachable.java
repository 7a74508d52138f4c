/*
 * Describes content that reports a name, a byte array and a size.
 */
package unnamed;

public abstract interface Attachable {
	public abstract String getName();

	public abstract byte[] getData();

	public abstract int getSize();
}
