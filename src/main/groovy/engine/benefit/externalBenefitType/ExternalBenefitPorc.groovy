/* External benefit 'porc': value percent of each covered item's price. */
package engine.benefit.externalBenefitType

import cache.Configuration

import catalog.Benefit
import catalog.Item

import engine.benefit.ExternalBenefit
import engine.benefit.externalBenefitType.helpers.EvaluationHelper

/**
 * Gives each covered item its own value percent of its line amount, rounded per item, so no
 * spreading or rounding rest is needed.
 */
class ExternalBenefitPorc extends ExternalBenefitType {
    ExternalBenefitPorc(Benefit benefit) { super(benefit) }

    EvaluationHelper createHelper(Collection<Item> items, ExternalBenefit extB) { new EvaluationHelper(items, benefit) }

    /**
     * For xprice 19.99 and value 10 this gives 1.999, rounded to 2.00 with two decimals.
     */
    double calculateValue(Item item, EvaluationHelper helper) { Configuration.roundDecimal(item.getXprice() * benefit.value / 100) }

    double getXpToUse(Item item, EvaluationHelper helper) { item.getXprice() }
}
