/*
 * Ticket functions called by generated promotion code. A condition part answers a Ticket with the
 * elements it matched, or null when it fails; the buildSubTicket functions move elements from the
 * working ticket into one combo sub-ticket.
 */
package helpers

import catalog.CatalogBase
import catalog.Item
import catalog.Ticket

class TicketHelper {

    /** And of condition parts; for suggestions the parts that match are gathered even if one fails. */
    static Ticket mergeAll(boolean forSuggestion, Closure<Ticket>... parts) {
        Ticket res = new Ticket()
        for (Closure<Ticket> part : parts) {
            Ticket t = part.call()
            if (t == null) {
                if (!forSuggestion) return null
            } else {
                res.merge(t)
            }
        }
        res
    }

    /** Or of condition parts: the elements of every part that matched, null when none did. */
    static Ticket joinTickets(Ticket... tickets) {
        List<Ticket> found = tickets.findAll { it != null }
        found ? found.inject(new Ticket()) { Ticket res, Ticket t -> res.merge(t) } : null
    }

    static Ticket selfIfTrue(Ticket ticket, Closure<Boolean> test) {
        ticket != null && test.call(ticket) ? ticket : null
    }

    /** A passing condition that selects no elements gives an empty ticket. */
    static Ticket ticketIfTrue(boolean value) {
        value ? new Ticket() : null
    }

    private static double valueOf(CatalogBase e, String attribute) {
        (e.getValue(attribute) ?: 0) as double
    }

    /** Moves the given part of an element's attribute into the sub-ticket. */
    private static double take(Map<Integer, CatalogBase> source, Map<Integer, CatalogBase> target, Collection<CatalogBase> elements,
                               CatalogBase e, double part, String attribute) {
        double value = valueOf(e, attribute)
        CatalogBase copy = e.clone()
        if (part < value) {
            double ratio = part / value
            if (e instanceof Item) {
                Item item = (Item) e, itemCopy = (Item) copy
                itemCopy.qty = item.qty * ratio
                itemCopy.xprice = item.getXprice() * ratio
                item.xprice = item.getXprice() - itemCopy.xprice
                item.qty = item.qty - itemCopy.qty
            } else {
                copy.setProperty(attribute, part)
                e.setProperty(attribute, value - part)
            }
        } else {
            source.remove(e.sequence)
            elements.remove(e)
        }
        CatalogBase before = target[e.sequence]
        if (before instanceof Item) {
            ((Item) copy).qty += ((Item) before).qty
            ((Item) copy).xprice = ((Item) copy).getXprice() + ((Item) before).getXprice()
        }
        target[e.sequence] = copy
        part
    }

    /**
     * Takes from the elements, in their order, up to max of the attribute (no max: up to the
     * collection's total). With partial the last element taken may be split; without it whole
     * elements are taken first and one is split only when min is not reached otherwise.
     * True when at least min (and something) was taken.
     */
    static boolean buildSubTicket(Ticket ticket, Ticket subTicket, Collection<CatalogBase> elements, double min, double max,
                                  double collectionMax, String attribute, String collection, boolean partial,
                                  boolean hasRedeemWithOptionsBenefit) {
        Map<Integer, CatalogBase> source = (Map) ticket.getProperty(collection), target = (Map) subTicket.getProperty(collection)
        // A redeem benefit pays with the points of the ticket's cards, so the sub-ticket shares them.
        if (hasRedeemWithOptionsBenefit) subTicket.putAllLoyaltycards(ticket.loyaltycards.values())
        double limit = max > 0 ? Math.min(max, collectionMax) : collectionMax, taken = 0
        List<Boolean> passes = partial ? [true] : [false, true]
        for (boolean split : passes) {
            for (CatalogBase e : new ArrayList<>(elements)) {
                double value = valueOf(e, attribute)
                if (taken >= limit || (!split && taken >= min)) break
                if (!source.containsKey(e.sequence)) { elements.remove(e); continue }
                if (value <= 0 || (!split && value > limit - taken)) continue
                taken += take(source, target, elements, e, Math.min(value, limit - taken), attribute)
            }
        }
        taken > 0 && taken >= min
    }

    /** Takes one unit of each element, up to max elements; true when at least min were taken. */
    static boolean buildSubTicketTakeOne(Ticket ticket, Ticket subTicket, Collection<CatalogBase> elements, double min, double max,
                                         String attribute, String collection) {
        Map<Integer, CatalogBase> source = (Map) ticket.getProperty(collection), target = (Map) subTicket.getProperty(collection)
        int count = 0
        for (CatalogBase e : new ArrayList<>(elements)) {
            if (max > 0 && count >= max) break
            if (!source.containsKey(e.sequence) || valueOf(e, attribute) <= 0) continue
            take(source, target, elements, e, Math.min(1d, valueOf(e, attribute)), attribute)
            count++
        }
        count > 0 && count >= min
    }
}
