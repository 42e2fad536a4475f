/*
 * Evaluates a ticket against a promotion whose condition, participant selection and payment amount
 * come from closures, runs every benefit and gathers the applied elements into a PromotionApply.
 * In combo mode each sub-ticket from the combo closure is handled separately, with limit balances
 * copied into it before its benefits run and copied back afterwards, so later sub-tickets see the
 * limits already consumed. A benefit result is discarded when the total-payment check fails, and
 * prorated monetary benefits are spread over the condition participants by price. Suggestions come
 * from the condition closure and are shown in cache mode or when a benefit can still apply.
 */
package engine.promotion

import cache.CacheDataManager
import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.benefit.BenefitBase
import engine.benefit.LimitStatus
import engine.benefit.PercentageDiscountBenefit
import engine.response.BenefitApply
import engine.response.OptionalApply
import engine.response.PromotionApply

import helpers.ExceptionHelper

import java.util.logging.Level
import java.util.logging.Logger

class ModularPromotion extends PromotionBase implements Serializable {
    boolean hasCombo = false
    boolean hasRedeemWithOptionsBenefit = false
    Closure<List<Ticket>> comboTicketsClosure
    Closure<Ticket> conditionElementsClosure
    Closure<Ticket> conditionElementsNotInComboClosure
    Closure<Boolean> hasBaseAmountOrQtyAsSimpleConditionClosure
    Closure<Double> totalPaymentAmountClosure
    Closure<Boolean> hasUnionBenefitAppliedElementClosure

    private transient final static Logger log = Logger.getLogger(ModularPromotion.class.getName())

    @Override
    PromotionApply evaluate(OptionalApply apply) {
        Ticket conditionParticipantsTicket = null
        Ticket applyTicket = apply.getTicket()
        PromotionApply pa = new PromotionApply()
        pa.setPromotionBase(this)

        try {
            // When the condition fails, the empty PromotionApply is still returned; null is
            // returned only when an exception is caught.
            if (getAssertCondition()(applyTicket)) {
                if (hasCombo) {
                    comboTicketsClosure(applyTicket, hasRedeemWithOptionsBenefit).each { Ticket subTicket ->
                        updateTicketLimits(applyTicket, subTicket)
                        conditionParticipantsTicket = subTicket
                        pa.getConditionAppliedElements().add(subTicket)
                        getBenefits().each {
                            List res = it.process(subTicket)
                            // A failed payment check empties the result, so this benefit adds
                            // nothing.
                            if (!totalPaymentReached(applyTicket, res, it))
                                res = []

                            if (it.isMonetary() && it.isProrateBCP())
                                pa.setBenefitAppliedElements(pa.getBenefitAppliedElements() + processProrateBetweenConditionParcipants(conditionParticipantsTicket, res, it))
                            else
                                pa.setBenefitAppliedElements(pa.getBenefitAppliedElements() + res)
                        }
                        // Writes the limits consumed by this sub-ticket back to the main ticket
                        // for the next sub-ticket.
                        updateTicketLimits(subTicket, applyTicket)
                    }
                } else {
                    conditionParticipantsTicket = conditionElementsClosure(applyTicket)
                    // Participants are only recorded when reporting is enabled or the ticket
                    // forces it.
                    if (isReportParticipants() || applyTicket.getForceParticipants()) {
                        pa.getConditionAppliedElements().add(conditionParticipantsTicket)
                    }
                    getBenefits().each {
                        List res = it.process(applyTicket)
                        if (!totalPaymentReached(applyTicket, res, it))
                            res = []

                        if (it.isMonetary() && it.isProrateBCP())
                            pa.setBenefitAppliedElements(pa.getBenefitAppliedElements() + processProrateBetweenConditionParcipants(conditionParticipantsTicket, res, it))
                        else
                            pa.setBenefitAppliedElements(pa.getBenefitAppliedElements() + res)
                    }
                }
            }

            return pa
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("ModularPromotion.evaluate->${ex.getMessage()} \n${ExceptionHelper.stacktrace(ex)}")
            }

            return null
        }
    }

    @Override
    Suggestion getSuggestion(Ticket ticket) {
        Suggestion suggestion = new Suggestion()
        suggestion.setDescriptorForSuggestion(getDescriptor())
        // Called here with the ticket, true and the suggestion, unlike the one-argument call in
        // evaluate.
        Ticket res = this.conditionElementsClosure != null ? this.conditionElementsClosure(ticket, true, suggestion) : null
        Boolean b = res?.hasElements()
        // A null result from hasElements counts as false in Groovy, so no suggestion is made.
        if (b && (Configuration.isPromotionCacheMode() || canShowSuggestion(getBenefits(), ticket))) {
            suggestion.setTicket(res)
            return suggestion
        }
        null
    }

    /**
     * Passes when no payment amount is given or the ticket forces it. Otherwise it sums each
     * applied item's xprice minus the benefit value and needs a positive payment at least that
     * large: payment 50, xprice 60, discount 15 gives 45, which passes.
     */
    boolean totalPaymentReached(Ticket ticket, List<BenefitApply> res, BenefitBase benefit) {
        Double payment = totalPaymentAmountClosure.call(ticket)
        if (payment != null && !ticket.getForceTotalPayment()) {
            double xprices = res.sum(0.0d) {
                Item item = ticket.items[it.getSeq()]
                return item.getXprice() - it.getValue()
            }
            if (payment > 0 && payment >= xprices) {
                return true
            }

            return false
        }

        return true
    }

    private boolean canShowSuggestion(List<BenefitBase> benefits, Ticket ticket) {
        // One benefit without limits is enough; only when all are limited is the blacklist
        // consulted.
        boolean benefitWithoutLimits = benefits.any { !it.isHasLimit() }
        if (!benefitWithoutLimits) {
            benefitWithoutLimits = benefits.any { !CacheDataManager.benefitIsOnBlackList(it.getBenefitNumber(), ticket) }
        }

        return benefitWithoutLimits
    }

    def updateTicketLimits(Ticket ticketFrom, Ticket ticketTo) {
        if (ticketFrom.getLimitBalances() != null) {
            // Entries overwrite same-key entries in the target; the target maps must be non-null
            // whenever the source maps are.
            ticketFrom.getLimitBalances().each { String key, Set<LimitStatus> value ->
                ticketTo.getLimitBalances().put(key, value)
            }
        }

        if (ticketFrom.getTrxLimits() != null) {
            ticketFrom.getTrxLimits().each { Map.Entry<String, Double> key ->
                ticketTo.getTrxLimits().put(key.key, key.value)
            }
        }
    }

    List<BenefitApply> processProrateBetweenConditionParcipants(Ticket condElements, List<BenefitApply> ba, BenefitBase bft) {
        List res = []
        try {
            // Sorted by ascending unit price, so the cheapest items take the first shares.
            List items = condElements.getItems().values().sort { return it.getUnitprice() }

            double xpSum = items.sum { Item it -> it.getXprice() }
            double totalDiscount = ba.size() != 0 ? ba.sum {
                BenefitApply it -> return it.getValue()
            } : 0
            // The total discount as a percentage of the summed prices: discount 10 over prices of
            // 40 gives 25.
            Double descPercent = totalDiscount != 0 && xpSum > 0 ? (totalDiscount * 100) / xpSum : 0
            PercentageDiscountBenefit pdb = new PercentageDiscountBenefit()
            Double xpPartial = 0.0d
            // spread the total discount over the condition items in proportion to their price
            items.each {
                double xpToUse = bft.getApplicationPriceType() == "original-price" ? it.getUnitXPriceOriginal() * it.getQty() : it.getXprice()
                Double baQty = it.getQty()
                Double baMagnitude = it.getMagnitude()
                Integer itSeq = it.getSequence()
                // Quantity and magnitude come from the first application with the item's sequence,
                // or else from the item itself.
                ba.any { BenefitApply baIt ->
                    if (baIt.getSeq() == itSeq) {
                        baQty = baIt.getQty()
                        baMagnitude = baIt.getMagnitude()
                        return true
                    }
                }
                BenefitApply apply = new BenefitApply()
                // With no applications this lookup fails, the exception is caught and the empty
                // input list is returned.
                apply.setGroup(ba[0].getGroup())
                apply.setSeq(it.getSequence())
                apply.setQty(baQty)
                apply.setMagnitude(baMagnitude)
                apply.setXprice(xpToUse)
                // Each share is the difference of rounded running totals, so the shares add up to
                // the rounded total: items of 10 and 30 at 25 percent get 2.5 and then 10 minus
                // 2.5, which is 7.5.
                apply.setValue(Configuration.roundDecimal((xpPartial + xpToUse) * (descPercent / 100)) - Configuration.roundDecimal((xpPartial) * (descPercent / 100)))
                pdb.calculateValueWithTaxes(it, apply)
                apply.benefit = bft
                res << apply
                xpPartial += xpToUse
            }
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("${this.getClass().getName()}.processProrateBetweenConditionParcipants:${ex.getMessage()}}")
            }
        }

        // Falls back to the unprorated applications when nothing was produced.
        return res.size() != 0 ? res : ba
    }
}
