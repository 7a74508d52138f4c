package unnamed;

/**
 * Registry of screens stored by key.
 */
public interface ScreenRegistry {
    /**
     * Registers a screen in this registry.
     * 
     * @param key screen key
     * @param screen screen to register
     */
    public void register(String key, ScreenManager2 screen);

    /**
     * @return current screen
     */
    public ScreenManager2 getCurrentScreen();

    /**
     * @param key screen key
     * @return screen stored with provided key
     */
    public ScreenManager2 get(String key);
}
