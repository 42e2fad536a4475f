/*
 * Redeems points of a loyalty card of the ticket for a discount on the benefited items: of the
 * options the card can pay for, the one giving the largest discount is taken, and its points are
 * debited on the applies (negative points) and on the card, so a later redeem sees what is left.
 */
package engine.benefit

import catalog.Item
import catalog.Loyaltycard
import catalog.Ticket

import engine.response.BenefitApply

class RedeemWithOptionsBenefit extends BenefitBase {
    static final String BENEFIT_TYPE = 'RedeemWithOptions'

    Map<String, RedeemOption> redeemOptions = [:]

    RedeemWithOptionsBenefit() {
        benefitType = BENEFIT_TYPE
    }

    private static double discount(RedeemOption ro, Item item) {
        ro.benefitToApply == 'percentage' ? item.getXprice() * ro.applyValue / 100 :
                Math.min(item.getXprice(), ro.forEachUnit == 'true' ? ro.applyValue * item.qty : ro.applyValue)
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        Collection<Item> items = getBenefitSet(ticket)
        if (!items) return []
        double units = items.sum(0d) { Item i -> i.qty } as double, total = items.sum(0d) { Item i -> i.getXprice() } as double
        List<List> choices = []
        ticket.loyaltycards.values().each { Loyaltycard card ->
            redeemOptions.values().findAll { it.cardType == '-' || it.cardType == card.type }.each { RedeemOption ro ->
                double required = ro.forEachUnit == 'true' ? ro.requiredPoints * units : ro.requiredPoints
                if (card.points >= Math.max(required, ro.cardPoints)) {
                    choices << [ro, required, ro.forEachUnit == 'true' || ro.benefitToApply == 'percentage' ?
                            items.sum(0d) { discount(ro, it) } as double : Math.min(ro.applyValue, total), card]
                }
            }
        }
        List best = choices.max { it[2] as double }
        if (!best) return []
        RedeemOption ro = best[0] as RedeemOption
        double value = best[2] as double, points = best[1] as double
        (best[3] as Loyaltycard).points -= points
        String group = UUID.randomUUID().toString()
        items.collect { Item item ->
            double share = total ? item.getXprice() / total : 0d
            new BenefitApply(seq: item.sequence, qty: item.qty, magnitude: item.magnitude, xprice: item.getXprice(), benefit: this,
                    group: group, code: ro.order, value: rounded(value * share), valueWithTaxes: rounded(value * share * (1 + item.taxRate / 100)),
                    points: -rounded(points * share))
        }
    }
}
