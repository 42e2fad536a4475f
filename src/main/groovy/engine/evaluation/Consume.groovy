/*
 * Runs child evaluation functions in sequence over candidate option applies; after each child,
 * whatever each option's new step promotion applies used is taken out of that option's ticket, so
 * the next child sees only what remains. Before the children run, evaluate resets consumed flags
 * and calls the save methods; afterwards it combines step applies and restores the ticket.
 */
package engine.evaluation

import cache.Configuration

import catalog.Item
import catalog.Ticket
import catalog.base.ItemBase

import engine.promotion.ModularPromotion
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply

import groovy.transform.CompileStatic
import groovy.util.logging.Log

@Log
@CompileStatic
class Consume extends FunctionBase {
    Consume(FunctionBase... children) {
        this.children.addAll(children)
    }

    @Override
    public List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
        try {
            optionalApplies.each { it.saveStepPromotionApplies() }
            // Clearing every flag makes the first removeFromContext pass treat all saved step
            // applies as unconsumed.
            optionalApplies.each { it.stepPromotionApplies.each { it.consumed = false } }
            optionalApplies.each { it.saveConsumeOriginalTicket() }

            // each child works on the result of the previous one; consumed elements are removed in between
            this.children.each {
                optionalApplies = it.evaluate(optionalApplies)
                // Runs after every child; the consumed flag stops an apply already removed by an
                // earlier pass from being removed again.
                removeFromContext(optionalApplies)
            }
            optionalApplies.each { it.combineStepPromotionApplies() }
            optionalApplies.each { op -> op.restoreConsumeTicket() }
        } catch (Exception ex) {
            log.severe("Consume.evaluate->${ex.message}")
            // Rethrown after logging so the caller still sees the failure.
            throw ex
        }
        return optionalApplies
    }

    //get promotionApplies which have not been consumed yet and remove their elements from the ticket
    void removeFromContext(List<OptionalApply> optionalApplies) {
        optionalApplies.each { oa ->
            oa.stepPromotionApplies.each { pa ->
                if (!pa.isConsumed()) {
                    // Combo modular promotions give up only their condition tickets; every other
                    // apply reduces its benefited items instead.
                    if ((pa.promotionBase instanceof ModularPromotion) && ((ModularPromotion) pa.promotionBase).hasCombo) {
                        //for modular promotion with combo only consume the condition elements
                        pa.conditionAppliedElements.each { Ticket t -> oa.ticket.consume(t) }
                        pa.consumed = true
                    } else {
                        this.removeNotComboElement(pa, oa)
                        pa.consumed = true
                    }
                }
            }
        }
    }

    //reduce the price of each benefited item, removing the item once nothing is left
    protected List<BenefitApply> removeNotComboElement(PromotionApply pa, OptionalApply oa) {
        pa.benefitAppliedElements.each {
            // Items are looked up by the benefit's seq; a missing item is skipped.
            Item item = oa.ticket.items[it.seq]
            if (item != null) {
                double delta = item.xprice - it.xprice
                // Example: item xprice 10 with benefit 4 leaves 6; benefit 10 gives delta 0, so
                // the item is removed.
                if (Configuration.roundDecimal(delta) <= 0) {
                    oa.ticket.items.remove(item.sequence)
                } else {
                    item.setNumericValue(ItemBase.XPRICE, item.xprice - it.xprice)
                }
            }
        }
    }
}
