/*
 * A ticket line. xprice is the line amount (unitprice times qty unless the ticket gives it),
 * unitXPriceOriginal the unit price before any sale price was applied.
 */
package catalog

import catalog.base.ItemBase

class Item extends ItemBase {
    double qty = 1
    double unitprice = 0
    Double xprice
    double magnitude = 1
    double taxRate = 0
    Double unitXPriceOriginal
    String discountable = 'true'
    String department = ''
    String brand = ''
    String category = ''

    double getXprice() { xprice != null ? xprice : unitprice * qty }

    double getUnitXPriceOriginal() { unitXPriceOriginal != null ? unitXPriceOriginal : unitprice }

    Item clone() { (Item) super.clone() }
}
