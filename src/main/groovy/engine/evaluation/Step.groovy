/*
 * The top of an evaluation: runs its function over the optional applies, between saving and
 * combining their promotion applies.
 */
package engine.evaluation

import engine.response.OptionalApply

class Step {
    FunctionBase function

    Step(FunctionBase function) {
        this.function = function
    }

    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
        optionalApplies.each { it.saveStepPromotionApplies() }
        optionalApplies = function.evaluate(optionalApplies)
        optionalApplies.each { it.combineStepPromotionApplies() }
        optionalApplies
    }
}
