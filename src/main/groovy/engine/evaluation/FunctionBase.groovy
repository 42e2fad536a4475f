/*
 * A tree of evaluation functions: each node holds child functions and running relevance and
 * recovery totals, and relevance is gathered bottom-up from the children.
 */
package engine.evaluation

import engine.response.OptionalApply

import java.util.logging.Logger

abstract class FunctionBase {
    double relevance = 0
    double recovery = 0
    List<FunctionBase> children = []
    private transient static final Logger log = Logger.getLogger(FunctionBase.class.name)

    void addToChildren(FunctionBase... children){
        this.children.addAll(children)
    }

    Double[] calculateRelevance(List<OptionalApply> optionalApplies){
        // the children's relevance and recovery are accumulated into this function's own values
        try {
            children.each {
                Double[] values = it.calculateRelevance(optionalApplies)
                // Each child's array is read by position, relevance first and recovery second;
                // these fields are never reset, so a repeated call adds onto earlier totals.
                relevance = relevance + values[0]
                recovery += values[1]
            }
        } catch (Exception ex) {
            log.severe("FunctionBase.calculateRelevance->${ex.message}")
            throw ex
        }
        return [relevance, recovery]
    }

    abstract List<OptionalApply> evaluate(List<OptionalApply> optionalApplies)

}
