/* Evaluates its last child only over the items the promotions of its first children applied to. */
package engine.evaluation

import catalog.Item

class EvaluateConditionApplied extends EvaluateCondition {
    EvaluateConditionApplied(FunctionBase... children) {
        this.children.addAll(children)
    }

    @Override
    Map<Integer, Item> retrieveItemsToEvaluate(List<Integer> seqs, Map<Integer, Item> items) {
        items.findAll { k, v -> k in seqs }
    }
}
