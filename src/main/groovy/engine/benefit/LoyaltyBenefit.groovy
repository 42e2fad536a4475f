/*
 * Loyalty points of type `type`: value points for the benefited items together, spread over them
 * by price (a negative value debits points). It gives no discount.
 */
package engine.benefit

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

class LoyaltyBenefit extends BenefitBase {
    LoyaltyBenefit() {
        benefitType = 'Loyalty'
    }

    @Override
    boolean isMonetary() { false }

    @Override
    BenefitApply calculate(Item item, double points) {
        new BenefitApply(qty: item.qty, magnitude: item.magnitude, xprice: item.getXprice())
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        Collection<Item> items = getBenefitSet(ticket)
        double points = currentValue(items), total = items.sum(0d) { Item i -> i.getXprice() } as double, given = 0
        String group = UUID.randomUUID().toString()
        List<BenefitApply> res = []
        items.eachWithIndex { Item item, int i ->
            BenefitApply apply = calculate(item, points)
            apply.points = rounded(i == items.size() - 1 ? points - given : total ? points * item.getXprice() / total : points / items.size())
            given += apply.points
            apply.with { it.seq = item.sequence; it.benefit = this; it.group = group }
            res << apply
        }
        res.findAll { it.points != 0 }
    }
}
