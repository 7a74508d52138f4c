/*
 * Produces a value on demand; AsyncTask calls it in run.
 */
package unnamed;

public interface Supplier {
   Object get();
}
