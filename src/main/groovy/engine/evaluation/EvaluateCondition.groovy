/*
 * Runs the last child only over the items a subclass selects from the sequences that the earlier
 * children's promotions applied to, then gives each result its full item map back and merges this
 * step's promotion applies.
 */
package engine.evaluation

import catalog.Item

import engine.response.OptionalApply

import helpers.ExceptionHelper

import java.util.logging.Level
import java.util.logging.Logger

abstract class EvaluateCondition extends FunctionBase {
    private static final transient Logger log = Logger.getLogger("engine.evaluation.EvaluateCondition")

    public abstract Map<Integer, Item> retrieveItemsToEvaluate(List<Integer> seqs, Map<Integer, Item> items)

    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
        try {
            optionalApplies.each { it.saveStepPromotionApplies() }
            // Every child except the last must be a Simple; their promotions are the conditions
            // whose applied sequences choose which items to evaluate.
            def promotions = children.init().collect { ((Simple) it).getPromotion() }
            def newOptionalApplies = []
            optionalApplies.each { OptionalApply oa ->
                def itemMap = oa.getTicket().getItems()
                def sqs = oa.findSeqsForApplied(promotions)
                // The ticket's items are narrowed before the last child runs, so it sees only the
                // selected subset; itemMap keeps the full map for restoring afterwards.
                oa.getTicket().setItems(retrieveItemsToEvaluate(sqs, oa.getTicket().getItems()))
                def res = children.last().evaluate([oa])
                // give every result its own copy of the original items
                res.each { it.getTicket().setItems(itemMap?.clone()) }
                newOptionalApplies += res
            }
            optionalApplies = newOptionalApplies
            optionalApplies.each { it.combineStepPromotionApplies() }
            return optionalApplies
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("${this.class.simpleName}.evaluate->${ex.getMessage()}\n" + ExceptionHelper.stacktrace(ex))
            }
            throw ex
        }
    }
}
