/*
 * Holds a fixed PushSettingsForm and a label that starts as null and can be set later.
 */
package unnamed;

public final class LabeledItem {
    public final PushSettingsForm form; public String label;
    public LabeledItem(PushSettingsForm form) { label = null; this.form = form; }
}
