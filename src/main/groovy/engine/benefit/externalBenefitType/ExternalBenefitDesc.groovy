/*
 * External benefit 'desc': an amount off the covered items (at most their price), spread by price;
 * the last item takes the rounding rest.
 */
package engine.benefit.externalBenefitType

import cache.Configuration

import catalog.Benefit
import catalog.Item

import engine.benefit.ExternalBenefit
import engine.benefit.externalBenefitType.helpers.EvaluationHelper

class ExternalBenefitDesc extends ExternalBenefitType {
    private double given = 0

    ExternalBenefitDesc(Benefit benefit) { super(benefit) }

    EvaluationHelper createHelper(Collection<Item> items, ExternalBenefit extB) {
        given = 0
        new EvaluationHelper(items, benefit)
    }

    double calculateValue(Item item, EvaluationHelper helper) {
        double total = helper.getTotalXprice(), amount = Math.min(benefit.value, total)
        double value = helper.isLast(item) ? amount - given : Configuration.roundDecimal(amount * item.getXprice() / total)
        given += value
        Configuration.roundDecimal(value)
    }

    double getXpToUse(Item item, EvaluationHelper helper) { item.getXprice() }
}
