/* Validates the ticket's customers, coupons and loyalty cards with the console. */
package engine.operation

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.util.logging.Log

import transactions.model.TransactionFactory

@Log
class OperationLoyaltyvalidation extends OperationAuto implements ConsoleInteraction {
    /** Asks the console for the customers' limit balances too. */
    boolean limitSync = false

    EvaluationResponse evaluateCommonAndBase() {
        // With limitSync true, the transaction asks the console for the customers' limit balances
        // as well.
        def transaction = TransactionFactory.makeTransactionLoyaltyValidation(ticket, limitSync)
        // The transaction is sent as JSON to the console's loyaltyValidation path, and the XML
        // reply is parsed into ack and loyalty elements.
        ResponseFactory.makeEvaluationResponseFromConsole(ticket, sendMessageToConsole(new JsonBuilder(transaction).toString(), 'loyaltyValidation'))
    }

    @Override
    EvaluationResponse evaluateBase() {
        // A failed HTTP status, a connection error or an unparsable reply is logged and answered
        // as LOYALTY_ERROR, so callers get a response instead of an exception.
        try {
            evaluateCommonAndBase()
        } catch (Exception ex) {
            log.severe("Error en loyaltyvalidation: ${ex.message}")
            ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    @Override
    String evaluate() {
        // Both paths set rawResponse: the console's own XML, or the error XML from
        // makeErrorResponse.
        evaluateBase().rawResponse
    }
}
