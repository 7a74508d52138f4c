/*
 * A ScreenManager subclass that adds no members of its own.
 */
package unnamed;

public final class PageView extends ScreenManager {
}
