/*
 * One way of applying promotions to a ticket. Each evaluation step saves the applies made so far
 * and starts an empty step list, and combining appends the step's applies to the saved ones. The
 * consume step works on a copy of the ticket and gives the original back at its end.
 */
package engine.response

import catalog.Item
import catalog.Ticket

import engine.promotion.PromotionBase

class OptionalApply implements Cloneable {
    Ticket ticket
    List<PromotionApply> stepPromotionApplies = []
    List<List<PromotionApply>> savedPromotionApplies = []
    List<Ticket> consumeOriginalTickets = []

    void saveStepPromotionApplies() {
        savedPromotionApplies.add(stepPromotionApplies)
        stepPromotionApplies = []
    }

    void combineStepPromotionApplies() {
        List<PromotionApply> saved = savedPromotionApplies.removeLast()
        saved.addAll(stepPromotionApplies)
        stepPromotionApplies = saved
    }

    void saveConsumeOriginalTicket() {
        consumeOriginalTickets.add(ticket)
        ticket = ticket.cloneTicket()
    }

    void restoreConsumeTicket() {
        ticket = consumeOriginalTickets.removeLast()
    }

    List<PromotionApply> getAllPromotionApplies() {
        (savedPromotionApplies.flatten() + stepPromotionApplies) as List<PromotionApply>
    }

    /** Sequences of the items that the given promotions used, as benefit or as condition. */
    List<Integer> findSeqsForApplied(List<PromotionBase> promotions) {
        getAllPromotionApplies().findAll { it.promotionBase in promotions }.collectMany { PromotionApply pa ->
            pa.benefitAppliedElements*.seq + pa.conditionAppliedElements.findAll().collectMany { it.items.keySet() }
        }.unique() as List<Integer>
    }

    double getTotalValue() { getAllPromotionApplies().sum(0d) { it.totalValue } as double }

    OptionalApply clone() {
        new OptionalApply(ticket: ticket.cloneTicket(), stepPromotionApplies: new ArrayList<>(stepPromotionApplies),
                savedPromotionApplies: savedPromotionApplies.collect { new ArrayList<>(it) },
                consumeOriginalTickets: new ArrayList<>(consumeOriginalTickets))
    }
}
