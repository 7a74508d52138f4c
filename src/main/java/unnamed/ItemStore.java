package unnamed;

/**
 * Provider of the tab pages that PageTabs shows, stored by tab title.
 */
public interface ItemStore {
    /**
     * Stores the values of a page under its tab title.
     * 
     * @param key tab title
     * @param page page to store
     */
    public void loadValues(String key, PageView page);

    /**
     * @return current page
     */
    public PageView getPage();

    /**
     * @param key tab title
     * @return page stored with provided key
     */
    public PageView buildPage(String key);
}
