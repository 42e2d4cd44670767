/*
 * Holds a pair of strings, a name and a value, in public fields.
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
