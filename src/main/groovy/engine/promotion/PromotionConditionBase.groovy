/*
 * Applies one promotion condition to a ticket through its configured closures and changes that
 * same ticket in place. The header closure decides whether the ticket qualifies at all, and a
 * failed header empties the ticket's items. On success, the item closure builds an evaluated
 * ticket, and `setTypes` chooses which of its collections are copied back onto the original.
 * `excludeAllItems` separately marks a collection of items as not discountable.
 */
package engine.promotion

import catalog.Item
import catalog.Ticket

import groovy.util.logging.Log

import java.util.logging.Level

/**
 * The Class PromotionConditionBase.
 */
@Log
class PromotionConditionBase {

    String nro, name, code = null, className
    Closure<Boolean> assertConditionHeader
    Closure<Boolean> assertConditionTicket
    /**
     * Despite its name, this closure returns a `Ticket` whose collections are copied back
     * selectively by `updateTicket`.
     */
    Closure<Ticket> assertConditionItem
    Integer order
    /**
     * The recognized names are "item", "customer", "coupon", "event", "payment", "loyaltycard" and
     * "benefit". Any other entry is ignored, and an empty list leaves the ticket's collections
     * unchanged after a passing header.
     */
    List<String> setTypes = []

    /**
     * Instantiates a new promotion condition base.
     */
    PromotionConditionBase() {
    }
    /**
     * Update ticket.
     *
     * @param ticket the ticket
     * @return the updated ticket
     */
    Ticket updateTicket(Ticket ticket) {

        // `evaluateData` is only built when FINE logging is enabled, so string concatenation is
        // skipped otherwise.
        String evaluateData = null
        if (log.isLoggable(Level.FINE)) {
            evaluateData = " Condition Base with nro: " + this.nro + " (name: " + this.name + ") and ticket: " + ticket.getKeyTicket()
            log.fine("--> evaluating" + evaluateData)
        }

        // Validar si el header se aplica
        if (!assertConditionHeader(ticket)) {
            log.info("ticket's header NOT Apply, exclude all items ( item.discountable =false)")
            log.info("<-- evaluated" + evaluateData)
            // Replacing items with an empty map removes every item from promotion evaluation.
            ticket.items = [:]
            return ticket
        } else {
            log.fine("ticket's header Apply")

            // A null result falls back to a new `Ticket`, so the selected collections are replaced
            // by that ticket's defaults instead of throwing.
            Ticket evalTicket = assertConditionItem(ticket) ?: new Ticket()
            // For example, `setTypes` ["item","coupon"] copies only items and coupons, and
            // customers, payments and the others keep their original values.
            if (setTypes.contains("item")) {
                ticket.items = evalTicket.items
            }
            if (setTypes.contains("customer")) {
                ticket.customers = evalTicket.customers
            }
            if (setTypes.contains("coupon")) {
                ticket.coupons = evalTicket.coupons
            }
            if (setTypes.contains("event")) {
                ticket.events = evalTicket.events
            }
            if (setTypes.contains("payment")) {
                ticket.payments = evalTicket.payments
            }
            if (setTypes.contains("loyaltycard")) {
                ticket.loyaltycards = evalTicket.loyaltycards
            }
            if (setTypes.contains("benefit")) {
                ticket.benefits = evalTicket.benefits
            }

            if (log.isLoggable(Level.FINE)) {
                log.fine("<-- evaluated" + evaluateData)
            }
            return ticket

        }
    }
    /**
     * Marks all given items as not discountable.
     *
     * @param items the ticket items
     *
     */
    void excludeAllItems(Collection<Item> items){
        Item item=null
        // Each element is cast to `Item`, so a non-`Item` element throws `ClassCastException`, and
        // `discountable` is stored as the string "false".
        for (Object o in items.iterator()) {
            item = (Item) o
            item.discountable = Boolean.FALSE.toString()
        }
    }
}
