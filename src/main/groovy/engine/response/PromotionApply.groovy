/*
 * What one promotion did on one optional apply: the tickets of its condition participants and the
 * benefit applies it produced. Applies of the same group are alternatives chosen together.
 */
package engine.response

import catalog.Ticket

import engine.promotion.PromotionBase

class PromotionApply implements Serializable {
    PromotionBase promotionBase
    boolean consumed = false
    List<Ticket> conditionAppliedElements = []
    List<BenefitApply> benefitAppliedElements = []
    String group

    String getGroup() { group ?: promotionBase?.nro }

    double getTotalValue() { benefitAppliedElements.sum(0d) { it.value } as double }
}
