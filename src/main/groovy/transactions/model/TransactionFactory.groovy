/* Builds the transactions the operations send to the console. */
package transactions.model

import catalog.CatalogBase
import catalog.Ticket

class TransactionFactory {
    /**
     * Puts sequence and code first, then the requested values read through getValue, then every
     * attribute; since a Groovy map sum keeps the right-hand value on a clash, an attribute named
     * like qty or type replaces the value read before it.
     */
    private static Map<String, Object> element(CatalogBase e, List<String> names) {
        [sequence: e.sequence, code: e.code] + names.collectEntries { [(it): e.getValue(it)] } + e.attributes
    }

    /**
     * Total sums the items' xprice from 0d, so a ticket without items sends 0; for items of 20 and
     * 25 it is 45.
     */
    static Transaction make(String type, Ticket ticket) {
        new Transaction(type: type, key: ticket.keyTicket, store: ticket.store, pos: ticket.pos, date: new java.text.SimpleDateFormat(Ticket.DATE_TIME_FORMAT).format(ticket.date),
                originalTransaction: ticket.originalTransaction, total: ticket.items.values().sum(0d) { it.getXprice() } as double,
                items: ticket.items.values().collect { element(it, ['qty', 'unitprice', 'xprice']) },
                customers: ticket.customers.values().collect { element(it, ['type']) },
                coupons: ticket.coupons.values().collect { element(it, ['type']) },
                loyaltycards: ticket.loyaltycards.values().collect { element(it, ['type', 'points']) })
    }

    static Transaction makeTransactionLoyaltyValidation(Ticket ticket, boolean limitSync) {
        Transaction t = make('loyaltyvalidation', ticket)
        t.limitSync = limitSync
        t
    }

    static Transaction makeTransactionLoyaltyVoid(Ticket ticket) { make('loyaltyvoid', ticket) }

    static Transaction makeTransactionRequest(Ticket ticket) { make('transactionrequest', ticket) }
}
