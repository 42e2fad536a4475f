/*
 * Names of the item attributes that promotions read and change by name.
 */
package catalog.base

import catalog.CatalogBase

class ItemBase extends CatalogBase {
    static final String QTY = 'qty'
    static final String PRICE = 'unitprice'
    static final String UNITPRICE = 'unitprice'
    static final String XPRICE = 'xprice'
    static final String MAGNITUDE = 'magnitude'

    void setNumericValue(String name, double value) {
        setProperty(name, value)
    }
}
