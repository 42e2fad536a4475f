package engine.evaluation

import engine.response.OptionalApply
import engine.response.PromotionApply
import groovy.util.logging.Log

@Log
class MinDiscount extends FunctionBase {

    MinDiscount(FunctionBase... children) {
        this.children.addAll(children)
    }

    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
        try {
            optionalApplies.each { it.saveStepPromotionApplies() }
            // Children run in order, each receiving the previous child's result list, so the last
            // child's output is what gets filtered below.
            this.children.eachWithIndex { fb, i ->
                optionalApplies = fb.evaluate(optionalApplies)
            }

            // Only promotion applies with at least one benefit value above zero are candidates.
            optionalApplies.each { oa ->
                List _paList = oa.stepPromotionApplies.findAll { PromotionApply pa ->
                    pa.benefitAppliedElements.any { !(it.value <= 0) }
                }

                // This list is cleared even when there are no candidates, which leaves that option
                // without step applies.
                oa.stepPromotionApplies = []
                // For example, if group 1 totals 5.0 and group 2 totals 3.0, all of group 2's
                // applies are kept.
                if (_paList.size() > 0) {
                    // keep only the group whose benefit values add up to the smallest total
                    _paList = _paList.groupBy { it.group }.min { Map.Entry<Integer, List<PromotionApply>> entry -> entry.value*.benefitAppliedElements*.value.flatten().sum(0.0d) }.value
                    oa.stepPromotionApplies.addAll(_paList)
                }
            }
            optionalApplies.each { it.combineStepPromotionApplies() }
            optionalApplies
        } catch (Exception ex) {
            // The error is logged and then rethrown, so callers still receive it.
            log.severe("MinDiscount.evaluate->${ex.message}")
            throw ex
        }
    }

}
