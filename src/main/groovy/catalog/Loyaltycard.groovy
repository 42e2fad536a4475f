/* A loyalty card presented with the ticket; type is written back from loyalty validation. */
package catalog

class Loyaltycard extends CatalogBase {
    String type = ''
    double points = 0
}
