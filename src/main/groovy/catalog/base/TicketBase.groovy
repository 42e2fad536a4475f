/*
 * Header and element collections of a point-of-sale ticket; each collection is keyed by the
 * element's sequence.
 */
package catalog.base

import catalog.Benefit
import catalog.CatalogBase
import catalog.Coupon
import catalog.Customer
import catalog.Item
import catalog.Loyaltycard
import catalog.Payment

/**
 * Holds the ticket header and one map per element kind, keyed by element sequence, so an element
 * with a repeated sequence replaces the earlier one. Ticket reads, copies, merges and consumes
 * these maps by property name.
 */
class TicketBase implements Serializable {
    String keyTicket = ''
    String store = ''
    String pos = ''
    String channel = ''
    String priceList = ''
    String originalTransaction = ''
    Date date = new Date()

    boolean extendedResponse = false
    boolean forceParticipants = false
    boolean forceTotalPayment = false
    boolean hasToIgnoreLimits = false

    Map<Integer, Item> items = [:]
    Map<Integer, Customer> customers = [:]
    Map<Integer, Coupon> coupons = [:]
    /**
     * No ticket XML element maps to events, so only code fills it.
     */
    Map<Integer, CatalogBase> events = [:]
    Map<Integer, Payment> payments = [:]
    Map<Integer, Loyaltycard> loyaltycards = [:]
    Map<Integer, Benefit> benefits = [:]
}
