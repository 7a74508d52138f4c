/*
 * Shows a language picker: a title label and one checkbox per supported language, built into an
 * inner ScreenManager, with onResult keeping only the box that matches the command checked. Ok
 * stores the chosen locale code in a fresh AppSettings, activates it and opens the login form, and
 * Exit quits the MIDlet. The public static helpers buildLanguageList and checkedLocale, together
 * with the private localeFor, map between display names and locale codes through the fixed table
 * in languages.
 */
package unnamed;

import com.quasalio.Midlet;

import java.util.Vector;

public final class LanguageSelectForm extends ScreenManager implements ResultCallback {
    private Vector languageItems;
    private ScreenManager form;
    /**
     * Starts as en_us, so the English box is the one checked when the list is built.
     */
    private String selectedLocale = "en_us"; 

    public LanguageSelectForm() {
        // The visible items live in this inner form rather than in this object, which is why
        // refresh forwards to it.
        form = new ScreenManager();
        languageItems = buildLanguageList(form, "Choose your language:", selectedLocale, Fonts.regularSmall(), this);
        form.setSoftKeys(new SoftKeyItem("Ok", "Exit", this, this));
    }

    /**
     * Each entry is {display name, locale code}; the Vector is rebuilt on every call, and its
     * order is the order in which the boxes appear.
     */
    private static Vector languages() {
        Vector locales = new Vector();
        locales.addElement(new String[]{"Català", "ca_es"});
        locales.addElement(new String[]{"English", "en_us"});
        locales.addElement(new String[]{"Français", "fr_fr"});
        locales.addElement(new String[]{"Deutsch", "de_de"});
        locales.addElement(new String[]{"Indonesia", "id_id"});
        locales.addElement(new String[]{"Português", "pt_pt"});
        locales.addElement(new String[]{"Español", "es_es"});
        return locales;
    }

    public final void refresh() {
        form.refresh();
    }

    /**
     * currentLocale must not be null, since it is compared with equals; the box whose code equals
     * it starts checked. The returned Vector holds the boxes in table order, each placed after a
     * spacer one font line height plus 3 tall.
     */
    public static Vector buildLanguageList(ScreenManager screen, String title, String currentLocale, TextFont font, ResultCallback callback) {
        Vector locales = languages();
        
        // Add instruction text
        TextLabel label = new TextLabel(title, (short)(ScreenManager.getScreenWidth() - 20), font);
        label.altFont = true;
        label.reversed = true;
        label.color = 0;
        screen.setAlignment((byte)2);
        screen.addItem(label);

        // Build language selection list
        screen.setAlignment((byte)0);
        Vector checkboxes = new Vector();
        int count = locales.size();
        
        for (int i = 0; i < count; i++) {
            String[] locale = (String[])locales.elementAt(i);
            screen.addItem(new Spacer((short)20, (short)(font.getLineHeight() + 3)));
            
            CheckBox checkbox = new CheckBox(locale[0]);
            checkbox.groupIndex = 16777215; 
            checkbox.color = 0; 
            checkbox.setFont(font);
            checkbox.setChecked(currentLocale.equals(locale[1]));
            checkbox.listener = callback;
            
            screen.addItem(checkbox);
            screen.setAlignment((byte)0);
            checkboxes.addElement(checkbox);
        }
        
        return checkboxes;
    }

    public final boolean onResult(Object command) {
        if ("Ok".equals(command)) {
            // A new AppSettings is used, so every setting other than the locale is at its
            // constructor default when activate saves it.
            AppSettings settings = new AppSettings();
            settings.setLocale(selectedLocale);
            settings.activate();
            Midlet.getInstance().showLoginForm();
        } else if ("Exit".equals(command)) {
            Midlet.getInstance().exitMIDlet();
        } else {
            // Any other command is taken as a display name: only the box with that exact label
            // stays checked, and the name is mapped to its locale code.
            int count = languageItems.size();
            for (int i = 0; i < count; i++) {
                CheckBox checkbox = (CheckBox)languageItems.elementAt(i);
                checkbox.setChecked(command.equals(checkbox.label));
            }
            selectedLocale = localeFor((String)command);
        }
        return true;
    }

    /**
     * Returns the code of the first checked box in list order, or null when no box is checked.
     */
    public static String checkedLocale(Vector checkboxes) {
        CheckBox selected = null;
        boolean found = false;
        int i = 0;
        int count = checkboxes.size();
        
        while (i < count && !found) {
            selected = (CheckBox)checkboxes.elementAt(i);
            found = selected.checked;
            i++;
        }
        
        String result = null;
        if (found) {
            result = localeFor(selected.label);
        }
        return result;
    }

    /**
     * Linear search over the table; a name not in it yields null.
     */
    private static String localeFor(String languageName) {
        String result = null;
        Vector locales = languages();
        int count = locales.size();
        
        for (int i = 0; i < count && result == null; i++) {
            String[] locale = (String[])locales.elementAt(i);
            if (locale[0].equals(languageName)) {
                result = locale[1];
            }
        }
        
        return result;
    }
}
