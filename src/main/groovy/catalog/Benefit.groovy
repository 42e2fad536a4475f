/*
 * A benefit the point of sale hands in with the ticket (an external benefit): type names the
 * ExternalBenefitType ('porc' or 'desc'), value its percentage or amount, items the sequences it
 * covers (empty for all discountable items).
 */
package catalog

class Benefit extends CatalogBase {
    String type = ''
    double value = 0
    String items = ''

    List<Integer> getItemSequences() {
        items ? items.split(',')*.trim().collect { it as Integer } : []
    }
}
