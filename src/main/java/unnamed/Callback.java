/*
 * Single-method interface that passes a result object to a handler, which answers with a boolean.
 */
package unnamed;

public interface Callback {

    boolean onResult(Object r);
}
