/* Writes comma separated values as a list literal of one class in generated source. */
package helpers.classHelpers

import helpers.StringCodeHelper

class ClassHelper {
    Class type

    static ClassHelper of(Class type) { new ClassHelper(type: type) }

    String literal(String value) {
        StringCodeHelper.stringForm(value)
    }

    String makeList(String values) {
        '[' + values.split(',').collect { literal(it.trim()) }.join(', ') + ']'
    }
}
