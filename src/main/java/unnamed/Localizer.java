package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Holds the translations of the user interface texts, loaded at runtime
 * from the language resources, and the names of the game options.
 */
public final class Localizer {
    public static final String[] levelNames = { "Very Easy", "Easy", "Medium", "Hard", "Extreme" };
    public static final String[] phrases = { "Resign normal", "Resign gammon", "Resign backgammon" };
    public static final String[] animationNames = { "Disabled", "Slow", "Fast" };
    public static final String[] autoMoveNames = { "No", "Forced", "All" };
    public static final String[] flipNames = { "None", "Left", "Up", "Left/Up" };
    public static final Hashtable translations = new Hashtable();

    /**
     * Returns the translation for the given resource key or the key itself
     * if there was no translation found.
     */
    public static String translate(final String key) {
        // A key with no entry is shown as written, so untranslated texts still appear.
        return translations.containsKey(key) ? (String)translations.get(key) : key;
    }

    /**
     * Gets two translation keys, looks up the translations and concatenates them.
     */
    public static String formatOption(final String key1,  final String key2) {
        return new StringBuffer().append(translate(key1)).append(translate(key2)).toString();
    }

    /**
     * Translates the given key and appends the translation of "Yes" or "No"
     * depending on the boolean parameter.
     */
    public static String formatFlag(final String key, final boolean flag) {
        return new StringBuffer().append(translate(key)).append(flag ? translate("Yes") : translate("No")).toString();
    }

  /**
   * Loads the translations for the language with the given index; index 0 keeps
   * the untranslated texts. Each line of the resource holds a key and its
   * translation separated by ';'.
   */
  public static void setLanguage(final int country) {
	    // Index 0, or any index outside this array, leaves the table untouched. Index 1 reads the
	    // resource "/lang/de".
	    String[] languages = { null, "de", "sv" };
        String translationPresent = null;
        if (country >= 0 && country < languages.length) {
            translationPresent = languages[country];
        }
        if (translationPresent == null) return;
        InputStream is = new Object().getClass().getResourceAsStream("/lang/" + translationPresent);
        if (is == null) return;
        try {
            final StringBuffer line = new StringBuffer();
            // One line per pass; the buffer is cleared after each pass, and the loop ends once
            // read() returns -1.
            for( int ch = 0; ch != -1; line.setLength( 0 ) ) {
                ch = is.read();
                // Skips a line feed that follows the carriage return ending the previous line, so
                // CR LF endings do not produce an empty line.
                if ( ch == 10 ) ch = is.read();
                while ( ch != 13 && ch != 10 && ch != -1 ) {
                    // Each byte becomes one char, so the resource is read as single-byte text.
                    line.append( (char)( ch & 0xFF ) );
                    ch = is.read();
                }
                // Split at the first ';', so a translation may itself contain ';'. Lines without
                // one are ignored, and neither side is trimmed.
                final int index = line.toString().indexOf( ';' );
                // A later line with the same key replaces an earlier one. Loading another language
                // adds to the table without clearing it.
                if ( index != -1 )translations.put(line.toString().substring( 0, index ), line.toString().substring( index + 1 ) );
            }
            is.close();
        } catch(Exception e) {
        }
  }  
}
