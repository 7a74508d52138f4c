/*
 * Keeps one process-wide string: the eagerly built static instance is reached through getInstance,
 * and getValue returns whatever setValue last stored, null before then.
 */
package unnamed;

/**
 * Singleton holder for a single shared string.
 */
final class SharedStringStore {
    private String value = null;
    private static SharedStringStore instance = new SharedStringStore();

    private SharedStringStore() {
    }

    public static SharedStringStore getInstance() {
        return instance;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
