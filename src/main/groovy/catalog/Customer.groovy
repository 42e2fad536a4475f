/*
 * A ticket customer. _limitedBenefits holds the remaining allowance per benefit number; balances
 * named by a benefit's "balance" attribute live in properties and are written back there.
 */
package catalog

class Customer extends CatalogBase {
    String type = ''
    Map<String, Double> _limitedBenefits = [:]
    Map<String, Object> properties = [:]

    @Override
    void setProperty(String name, Object value) {
        if (hasProperty(name)) metaClass.setProperty(this, name, value) else properties[name] = value
    }

    @Override
    Object getValue(String name) {
        hasProperty(name) ? getProperty(name) : (properties.containsKey(name) ? properties[name] : attributes[name])
    }

    @Override
    void load(Map<String, String> values) {
        values.each { String k, String v ->
            if (k.startsWith('limit_')) _limitedBenefits[k.substring(6)] = v as Double
            else if (k in ['sequence', 'code', 'type']) this.setProperty(k, k == 'sequence' ? v as Integer : v)
            else properties[k] = v.isNumber() ? v as Double : v
        }
    }
}
