/*
 * Mutable holder for one name and its value, both public fields.
 */
package unnamed;

public final class NameValuePair {
   public String name;
   public String value;

   public NameValuePair(String name, String value) {
      this.name = name;
      this.value = value;
   }
}
