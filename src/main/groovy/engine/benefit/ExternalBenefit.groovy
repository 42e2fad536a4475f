/*
 * Applies the benefits the point of sale hands in with the ticket (ticket benefits): each one is
 * computed by the ExternalBenefitType its type names, over the benefited items it covers.
 */
package engine.benefit

import catalog.Benefit
import catalog.Item
import catalog.Ticket

import engine.benefit.externalBenefitType.ExternalBenefitType
import engine.response.BenefitApply

class ExternalBenefit extends BenefitBase {
    Benefit externalBenefit

    ExternalBenefit() {
        benefitType = 'External'
    }

    ExternalBenefit(ExternalBenefit from, Benefit externalBenefit) {
        this()
        ['benefitNumber', 'value', 'valueNum', 'type', 'hasLimit', 'prorateBCP', 'applicationPriceType', 'limit', 'additionalAttributes',
         'benefitedItemsSet'].each { setProperty(it, from.getProperty(it)) }
        this.externalBenefit = externalBenefit
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        Collection<Item> items = getBenefitSet(ticket)
        applyLimit(ticket.benefits.values().collectMany { Benefit b ->
            ExternalBenefitType.getExternalBenefitType(b.type, b).evaluate(items, this)
        } as List<BenefitApply>, ticket)
    }
}
