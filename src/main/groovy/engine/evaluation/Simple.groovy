/*
 * Applies one promotion to each optional apply in a list: each apply first saves its step state,
 * then gets the promotion's result, then combines its step results, in three separate passes.
 */
package engine.evaluation

import engine.promotion.PromotionBase
import engine.response.OptionalApply
import engine.response.PromotionApply

import groovy.util.logging.Log

@Log
class Simple extends FunctionBase {
    PromotionBase promotion

    Simple(PromotionBase promotion) {
        super()
        this.promotion = promotion
    }

    /**
     * Apply the promotion to the optionalApplies list.  this is a simple process of assigning the same promotion to
     * all optional applies.
     * @param optionalApplies  Optional Apply values for promotion evaluation
     * @return  Updated optional applies with promotion applied for simple promotions.
     */
    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
        try {
            // Every apply saves its step state before any promotion result is added.
            optionalApplies.each { it.saveStepPromotionApplies() }
            optionalApplies.each { oa ->
                PromotionApply pa = promotion.evaluate(oa)
                // Results with no benefit-applied elements, or a null list, are dropped.
                if (pa.benefitAppliedElements?.size() > 0) { oa.stepPromotionApplies.add(pa) }
            }
            optionalApplies.each { it.combineStepPromotionApplies() }

            return optionalApplies
        } catch (Exception ex) {
            log.severe("Simple.evaluate->${ex.message}")
            // The exception is logged, then rethrown to the caller.
            throw ex
        }
    }
}
