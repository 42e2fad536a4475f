/*
 * Tries its children in order as alternatives, feeding each the list the previous one returned,
 * and stops once any entry records a promotion apply for this step, then merges this step's
 * applies.
 */
package engine.evaluation

import engine.response.OptionalApply

import java.util.logging.Level
import java.util.logging.Logger

class Exclude extends FunctionBase {
    private static final transient Logger log = Logger.getLogger("engine.evaluation.Exclude")

    Exclude(FunctionBase... children) {
        this.children.addAll(children)
    }

    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
        try {
            // Saving first lets getStepPromotionApplies report only what this step's children
            // applied, so the break test ignores earlier promotions.
            optionalApplies.each { it.saveStepPromotionApplies() }
            for (FunctionBase child in children) {
                optionalApplies = child.evaluate(optionalApplies)
                // stop at the first child that applied a promotion
                if (optionalApplies.any { it.getStepPromotionApplies() })
                    break
            }
            optionalApplies.each { it.combineStepPromotionApplies() }
            return optionalApplies
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("Exclude.evaluate->${ex.getMessage()}")
            }
            throw ex
        }
    }
}
