/*
 * Runs every child on its own clones of the incoming optional applies and joins all the children's
 * results, so the alternatives from different children sit in one list.
 */
package engine.evaluation

import engine.response.OptionalApply
import groovy.transform.CompileStatic
import groovy.util.logging.Log

@Log
@CompileStatic
class Option extends FunctionBase{
    Option(FunctionBase... children){
        this.children.addAll(children)
    }
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies){
        try{
            List<OptionalApply> _optionalApplies = []
            children.each{ fb ->
                // each child works on its own copies of the applies
                List<OptionalApply> _oaList = []
                // Cloning keeps one child's changes out of the input that later children receive.
                _oaList.addAll(optionalApplies.collect{oa ->oa.clone()})
                _oaList = fb.evaluate(_oaList)
                _optionalApplies.addAll(_oaList)
            }
            return _optionalApplies
        }catch(Exception ex){
            log.severe("Option.evaluate:${ex.message}")
            throw ex
        }
    }

}
