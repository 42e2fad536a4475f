/*
 * Runs the child functions in order over the candidate applies, then for each apply keeps only the
 * promotion group from this step that yields the most points. Step lists are saved first, reduced
 * after the children finish, and then combined.
 */
package engine.evaluation

import engine.response.OptionalApply
import engine.response.PromotionApply

import java.util.logging.Logger

class MaxPoints extends FunctionBase {
    private static transient final Logger log = Logger.getLogger("engine.evaluation.MaxPoints")
    public MaxPoints(FunctionBase... children){
        getChildren().addAll(children)
    }

    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
        try {
            optionalApplies.each { it.saveStepPromotionApplies() }
            // Each child receives the previous child's output, so the order of children matters.
            getChildren().each {
                FunctionBase fb ->
                    optionalApplies = fb.evaluate(optionalApplies)
            }
            optionalApplies.each {
                OptionalApply oa ->
                List paList = oa.stepPromotionApplies
                // Cleared before refilling, so an apply whose step promotions earn no points ends
                // with an empty step list.
                oa.stepPromotionApplies = []
                boolean hasPoints = paList.any {
                    PromotionApply pa ->
                    pa.benefitAppliedElements.any {it.points > 0}
                }
                if (hasPoints) {
                     // keep only the promotion group that yields the most points
                     paList = paList.groupBy { it.group }.max {
                         // For example, group 1 with points 5 and 3 sums to 8.0 and group 2 with
                         // 10 sums to 10.0, so group 2 is kept.
                         Map.Entry<Integer, List<PromotionApply>> entry ->
                             entry.value*.benefitAppliedElements*.points.flatten().sum(0.0d)
                     }.value
                    oa.stepPromotionApplies.addAll(paList)
                }
            }
            optionalApplies.each { it.combineStepPromotionApplies() }
            return optionalApplies
        } catch (Exception ex) {
            log.severe("MaxPoints.evaluate->${ex.message}")
            // Rethrown after logging so callers still see the failure.
            throw ex
        }
    }
}
