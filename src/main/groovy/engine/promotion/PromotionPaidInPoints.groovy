/*
 * Represents paying with loyalty points as a promotion. The constructor builds one benefit that
 * matches every item and carries the negated point amount under the given points type. It then
 * wraps this promotion in a single Simple evaluation step. appendPromotionApplyForDebitPoints runs
 * that step over the supplied optional applies, and evaluate gathers what each benefit's process
 * returns for the ticket into one PromotionApply.
 */
package engine.promotion

import catalog.Ticket
import engine.benefit.LoyaltyBenefit
import engine.benefit.OrderCriteria
import engine.evaluation.Simple
import engine.evaluation.Step
import engine.response.OptionalApply
import engine.response.PromotionApply

class PromotionPaidInPoints extends PromotionBase
{

    String paymentPointsType = ""

    Step finalStep

    PromotionPaidInPoints(String paymentPointsType, Double points) {
        nro = "0"
        name = "PromotionPaidInPoints"
        this.paymentPointsType = paymentPointsType

        // The inherited list may be unset, so it is created before the fake benefit is added.
        if (!benefits) benefits = []
        // beneficio ficticio que descuenta los puntos pagados
        LoyaltyBenefit fakeLoyaltyBenefit = new LoyaltyBenefit()
        fakeLoyaltyBenefit.benefitedItemsSet = {true}
        fakeLoyaltyBenefit.benefitItemsOrderCriteria = OrderCriteria.Default
        fakeLoyaltyBenefit.orderCriteria = OrderCriteria.Default
        // Negating turns a payment of 200 points into a value of -200, so the benefit debits the
        // points.
        fakeLoyaltyBenefit.valueNum = -points
        fakeLoyaltyBenefit.value = -points
        fakeLoyaltyBenefit.type = paymentPointsType
        benefits.add(fakeLoyaltyBenefit)
        Simple simpleEvaluation = new Simple(this)
        finalStep = new Step(simpleEvaluation)
    }

    List<OptionalApply> appendPromotionApplyForDebitPoints(List<OptionalApply> optionalApplies)
    {
        return finalStep.evaluate(optionalApplies)
    }

    @Override
    PromotionApply evaluate(OptionalApply apply) {
        Ticket ticket = apply.ticket
        PromotionApply pa = new PromotionApply(promotionBase: this)
        // Each benefit's result list is appended in list order to the same PromotionApply.
        benefits.each { List res = it.process(ticket)
            pa.benefitAppliedElements += res }
        return pa
    }

    @Override
    Suggestion getSuggestion(Ticket ticket) {
        // This promotion never offers a suggestion.
        return null
    }
}
