/* A coupon presented with the ticket; valid is written back from loyalty validation. */
package catalog

class Coupon extends CatalogBase {
    String type = ''
    String valid = ''
}
