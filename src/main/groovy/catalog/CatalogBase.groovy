/*
 * Common base of every ticket element (item, customer, coupon, payment, loyalty card, benefit):
 * a sequence, a code and the free attributes read from the ticket XML.
 */
package catalog

class CatalogBase implements Serializable, Cloneable {
    Integer sequence
    String code
    Map<String, String> attributes = [:]

    /** Declared properties first, then the free attributes; null when neither holds the name. */
    Object getValue(String name) {
        hasProperty(name) ? getProperty(name) : attributes[name]
    }

    /** Fills declared properties (converted to their type) and keeps every other attribute. */
    void load(Map<String, String> values) {
        values.each { String k, String v ->
            def prop = this.hasProperty(k)
            if (prop && k != 'attributes') this.setProperty(k, v.asType(prop.type)) else attributes[k] = v
        }
    }

    CatalogBase clone() {
        CatalogBase copy = (CatalogBase) super.clone()
        copy.attributes = new LinkedHashMap<>(attributes)
        copy
    }
}
