/*
 * Runs the child functions in order, each child's output feeding the next, between saving and
 * combining each apply's step promotion applies. Afterwards every apply keeps only one group of
 * its step promotion applies, the group with the lowest total points.
 */
package engine.evaluation

import engine.response.OptionalApply
import engine.response.PromotionApply
import groovy.transform.CompileStatic
import groovy.util.logging.Log

@Log
@CompileStatic
class MinPoints extends FunctionBase{
    MinPoints(FunctionBase... children){
        this.children.addAll(children)
    }
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies){
        try{
            optionalApplies.each{ oa ->
                oa.saveStepPromotionApplies()
            }

            children.eachWithIndex{ fb, i ->
                optionalApplies = fb.evaluate(optionalApplies)
            }

            optionalApplies.each{ oa ->
                //minimal point: keep only the group of applies whose points add up to the least
                List<PromotionApply> _paList = oa.stepPromotionApplies.findAll { PromotionApply pa ->
                    pa.benefitAppliedElements.any {it.points > 0 }
                }
                // The list is cleared before refilling, so an apply whose step applies have no
                // positive points ends up with none.
                oa.stepPromotionApplies = []
                if(_paList.size() > 0){
                    // Takes the group with the smallest summed points: group totals of 5 and 4
                    // keep the second group.
                    _paList = _paList.groupBy{ pa ->pa.group }.min { it -> it.value*.benefitAppliedElements*.points.flatten().sum(0.0d)}.value
                    oa.stepPromotionApplies.addAll(_paList)
                }
            }
            optionalApplies.each{ oa ->
                oa.combineStepPromotionApplies()
            }
            return optionalApplies
        }catch(Exception ex){
            log.severe("MinPoints.evaluate->${ex.message}")
            throw ex
        }
    }
}
