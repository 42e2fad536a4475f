/*
 * Picks the best discount for each option: each option's step promotions are saved first, the
 * children then filter the options in turn, then only the promotion group with the largest benefit
 * total is kept, and finally the kept promotions are combined.
 */
package engine.evaluation

import engine.response.OptionalApply
import engine.response.PromotionApply
import groovy.transform.CompileStatic

import java.util.logging.Logger

@CompileStatic
class MaxDiscount extends FunctionBase {
    private transient static final Logger log = Logger.getLogger(MaxDiscount.name)

    MaxDiscount(FunctionBase... children) {
        this.children.addAll(children)
    }

    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
        //best discount is evaluated using the evaluation functions of the children
        try {
            //I save the PromotionApplies calculated so far before this step
            optionalApplies.each { OptionalApply oa ->
                oa.saveStepPromotionApplies()
            }
            //I evaluate according to the rules defined
            children.each {
                // Children run in list order, and each one gets the list returned by the one
                // before it.
                optionalApplies = it.evaluate(optionalApplies)
            }
            optionalApplies.each { OptionalApply oa ->
                //take the step promotions, reset them
                //and then keep only the group with the best total discount
                List<PromotionApply> paList = oa.stepPromotionApplies
                // The list is cleared before the choice, so an option with no positive benefit
                // ends with no step promotions.
                oa.stepPromotionApplies = []
                boolean hasADiscount = paList.any() { PromotionApply pa ->
                    pa.benefitAppliedElements.any {it.value > 0 }
                }
                if (hasADiscount) {
                    // For example, group A with values 5 and 3 (total 8) loses to group B with 10;
                    // sum(0d) gives 0 for a group with no values.
                    paList = paList.groupBy() { PromotionApply pa ->
                        pa.group
                    }.max {it.value*.benefitAppliedElements*.value.flatten().sum(0d) }.value
                    // This return only ends the closure for the current option; the loop goes on.
                    return oa.stepPromotionApplies.addAll(paList)
                }
            }
            // Combining runs only after every option has had its best group chosen.
            optionalApplies.each { OptionalApply oa ->
                oa.combineStepPromotionApplies()
            }
            return optionalApplies
        } catch (Exception ex) {
            log.severe("MaxDiscount.evaluate->${ex.message}")
            throw ex
        }
    }
}
