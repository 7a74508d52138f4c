/*
 * Predicate that decides whether a given Vector is accepted.
 */
package unnamed;

import java.util.Vector;

public interface VectorFilter {
	public boolean accept(Vector vector);
}
