/*
 * The ticket promotions are evaluated on: the header and elements of TicketBase, the limit
 * balances shared between sub-tickets, and the operations that build, copy and consume tickets.
 */
package catalog

import catalog.base.TicketBase

import engine.benefit.LimitStatus

import groovy.util.slurpersupport.GPathResult
import groovy.util.XmlSlurper

import java.text.SimpleDateFormat

class Ticket extends TicketBase {
    static final String ITEMS = 'items'
    static final String CUSTOMERS = 'customers'
    static final String COUPONS = 'coupons'
    static final String PAYMENTS = 'payments'
    static final String LOYALTYCARDS = 'loyaltycards'
    static final String BENEFITS = 'benefits'

    static final Map<String, Class<? extends CatalogBase>> ELEMENT_CLASSES =
            [item: Item, customer: Customer, coupon: Coupon, payment: Payment, loyaltycard: Loyaltycard, benefit: Benefit]
    /** The element maps of a ticket, by property name. */
    static final List<String> ELEMENT_MAPS = [ITEMS, CUSTOMERS, COUPONS, PAYMENTS, LOYALTYCARDS, BENEFITS, 'events']
    static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

    Map<String, Set<LimitStatus>> limitBalances = [:]
    Map<String, Double> trxLimits = [:]
    Integer subTicketIdentifier

    /** Reads a ticket: header attributes on the root, one child element per ticket element. */
    static Ticket fromXml(String xml) {
        GPathResult root = new XmlSlurper().parseText(xml)
        Ticket ticket = new Ticket()
        root.attributes().each { k, v ->
            String key = k == 'key' ? 'keyTicket' : k
            if (key == 'date') ticket.date = new SimpleDateFormat(v.toString().length() > 10 ? DATE_TIME_FORMAT : 'yyyy-MM-dd').parse(v.toString())
            else if (ticket.hasProperty(key)) {
                Class type = ticket.hasProperty(key).type
                ticket.setProperty(key, type == boolean ? v.toString() == 'true' : v.toString().asType(type))
            }
        }
        root.children().each { GPathResult node ->
            Class<? extends CatalogBase> cls = ELEMENT_CLASSES[node.name()]
            if (cls) {
                CatalogBase element = cls.getDeclaredConstructor().newInstance()
                element.load(node.attributes() as Map<String, String>)
                ((Map) ticket.getProperty(node.name() + 's')).put(element.sequence, element)
            }
        }
        ticket
    }

    boolean hasElements() {
        items || customers || coupons || payments || loyaltycards || benefits || events
    }

    /** Copies the header and limits into the given ticket. */
    void cloneHeader(Ticket to) {
        ['keyTicket', 'store', 'pos', 'channel', 'priceList', 'originalTransaction', 'date', 'extendedResponse',
         'forceParticipants', 'forceTotalPayment', 'hasToIgnoreLimits'].each { to.setProperty(it, this.getProperty(it)) }
        to.limitBalances = limitBalances
        to.trxLimits = trxLimits
    }

    /** A copy whose elements can be changed without touching this ticket. */
    Ticket cloneTicket() {
        Ticket copy = new Ticket()
        cloneHeader(copy)
        copy.limitBalances = new LinkedHashMap<>(limitBalances)
        copy.trxLimits = new LinkedHashMap<>(trxLimits)
        ELEMENT_MAPS.each { String name ->
            ((Map) copy.getProperty(name)).putAll(((Map<Integer, CatalogBase>) getProperty(name)).collectEntries { k, v -> [k, v.clone()] })
        }
        copy
    }

    void putAllItems(Collection<Item> c) { c.each { items[it.sequence] = it } }

    void putAllCustomers(Collection<Customer> c) { c.each { customers[it.sequence] = it } }

    void putAllCoupons(Collection<Coupon> c) { c.each { coupons[it.sequence] = it } }

    void putAllPayments(Collection<Payment> c) { c.each { payments[it.sequence] = it } }

    void putAllLoyaltycards(Collection<Loyaltycard> c) { c.each { loyaltycards[it.sequence] = it } }

    void putAllBenefits(Collection<Benefit> c) { c.each { benefits[it.sequence] = it } }

    /** Adds the elements of the given ticket to this one (same sequence: the other's element). */
    Ticket merge(Ticket other) {
        ELEMENT_MAPS.each { String name ->
            ((Map) getProperty(name)).putAll((Map) other.getProperty(name))
        }
        this
    }

    /**
     * Takes out of this ticket what the given ticket used: item quantities (and their share of
     * xprice) are reduced, and an element is removed when nothing of it is left.
     */
    void consume(Ticket used) {
        used.items.each { Integer seq, Item usedItem ->
            Item item = items[seq]
            if (item == null) return
            double left = item.qty - usedItem.qty
            if (left <= 0) {
                items.remove(seq)
            } else {
                item.xprice = item.getXprice() * left / item.qty
                item.qty = left
            }
        }
        (ELEMENT_MAPS - ITEMS).each { String name ->
            ((Map) getProperty(name)).keySet().removeAll(((Map) used.getProperty(name)).keySet())
        }
    }
}
