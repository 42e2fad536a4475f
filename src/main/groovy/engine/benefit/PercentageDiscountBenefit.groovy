/* A discount of value percent of each benefited item's price (original price if so configured). */
package engine.benefit

import catalog.Item

import engine.response.BenefitApply

/**
 * Discounts a percentage of each benefited item's line amount, or of its original unit price times
 * qty when applicationPriceType is 'original-price'. Both the discount and its tax-inclusive form
 * are rounded.
 */
class PercentageDiscountBenefit extends BenefitBase {
    PercentageDiscountBenefit() {
        benefitType = 'PercentageDiscount'
    }

    void calculateValueWithTaxes(Item item, BenefitApply apply) {
        // Tax is added on the already rounded value: 10.00 at taxRate 21 gives 12.10.
        apply.valueWithTaxes = rounded(apply.value * (1 + item.taxRate / 100))
    }

    @Override
    BenefitApply calculate(Item item, double percent) {
        double xp = applicationPriceType == 'original-price' ? item.getUnitXPriceOriginal() * item.qty : item.getXprice()
        BenefitApply apply = new BenefitApply(qty: item.qty, magnitude: item.magnitude, xprice: xp, value: rounded(xp * percent / 100))
        calculateValueWithTaxes(item, apply)
        apply
    }
}
