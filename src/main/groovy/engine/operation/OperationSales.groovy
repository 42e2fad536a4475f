/*
 * Evaluates the ticket against the loaded promotions through the loaded evaluation function (by
 * default all promotions one after the other), debits the points paid with payments of type
 * 'points', and answers the alternative with the largest discount, with what each promotion
 * marked suggest="yes" that did not apply suggests.
 */
package engine.operation

import cache.CacheDataManager

import catalog.Payment

import engine.evaluation.All
import engine.evaluation.FunctionBase
import engine.evaluation.Simple
import engine.evaluation.Step
import engine.promotion.PromotionBase
import engine.promotion.PromotionPaidInPoints
import engine.promotion.Suggestion
import engine.response.EvaluationResponse
import engine.response.OptionalApply
import engine.response.PromotionApply
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import enums.SuggestType

import groovy.util.logging.Log

@Log
class OperationSales extends Operation {
    @Override
    EvaluationResponse evaluateBase() {
        try {
            FunctionBase function = CacheDataManager.evaluation ?: new All(CacheDataManager.promotions.collect { new Simple(it) } as FunctionBase[])
            List<OptionalApply> applies = new Step(function).evaluate([new OptionalApply(ticket: ticket.cloneTicket())])
            ticket.payments.values().findAll { Payment p -> p.type == 'points' }.each { Payment p ->
                applies = new PromotionPaidInPoints(p.attributes['pointsType'] ?: '-', p.amount).appendPromotionApplyForDebitPoints(applies)
            }
            List<PromotionApply> applied = applies.max { it.totalValue }?.stepPromotionApplies ?: []
            EvaluationResponse er = ResponseFactory.makeEvaluationResponse(ticket, applied, ResponseCodes.OPERATION_OK)
            List<PromotionBase> appliedPromotions = applied*.promotionBase
            CacheDataManager.promotions.findAll { it.suggest == SuggestType.yes.name() && !(it in appliedPromotions) }.each { PromotionBase p ->
                Suggestion suggestion = p.getSuggestion(ticket)
                if (suggestion) er.suggestions[p.nro] = suggestion
            }
            er
        } catch (Exception ex) {
            log.severe("Error en sales: ${ex.message}")
            ResponseFactory.makeErrorResponse(ticket, ResponseCodes.SALES_ERROR)
        }
    }

    @Override
    String evaluate() {
        EvaluationResponse er = evaluateBase()
        er.rawResponse ?: er.toXml()
    }
}
