/* A payment of the ticket. */
package catalog

class Payment extends CatalogBase {
    String type = ''
    double amount = 0
}
