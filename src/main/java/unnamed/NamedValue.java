/*
 * Mutable holder pairing a name with any value and an integer tag.
 */
package unnamed;

final class NamedValue {
    public String name;
    public Object value;
    public int tag;

    public NamedValue(String newName, Object newValue, int newTag) {
        name = newName;
        value = newValue;
        tag = newTag;
    }
}
