/* Turns text into pieces of generated Groovy source: literals and identifiers. */
package helpers

class StringCodeHelper {
    /** A single-quoted Groovy literal holding the text, or null for null. */
    static String stringForm(String value) {
        if (value == null) return 'null'
        "'" + value.replace('\\', '\\\\').replace("'", "\\'").replace('\n', '\\n').replace('\r', '\\r') + "'"
    }

    /** A set name as it is stored and looked up: anything but letters, digits and _ becomes _. */
    static String getSetEscapedValue(String name) {
        name?.replaceAll('[^A-Za-z0-9_]', '_')
    }

    static String toOnlyLetters(String text) {
        text?.replaceAll('[^A-Za-z]', '') ?: ''
    }
}
