/*
 * What one external benefit needs over the items: which items it covers (its sequences, or all
 * when it names none) and their total price, to spread an amount by price.
 */
package engine.benefit.externalBenefitType.helpers

import catalog.Benefit
import catalog.Item

class EvaluationHelper {
    Collection<Item> covered

    EvaluationHelper(Collection<Item> items, Benefit benefit) {
        List<Integer> seqs = benefit.getItemSequences()
        covered = items.findAll { !seqs || it.sequence in seqs }
    }

    boolean inBenefit(Item item) { item in covered }

    double getItemsOfBenefit(Item item) { item.qty }

    double getTotalXprice() { covered.sum(0d) { Item i -> i.getXprice() } as double }

    boolean isLast(Item item) { covered && covered.last().is(item) }
}
