/*
 * Sends a ticket to the console as a transaction request and returns the reply, either as the raw
 * string from `evaluate` or wrapped into an `EvaluationResponse` by `evaluateBase`. Both entry
 * points delegate to `remoteEvaluation` and turn any thrown exception into a `LOYALTY_ERROR`
 * response for the same ticket. Before anything is sent, `remoteEvaluation` rejects a malformed
 * original-transaction reference.
 */
package engine.operation

import catalog.Ticket

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.util.logging.Log

import transactions.model.Transaction
import transactions.model.TransactionFactory

@Log
public class OperationTransactionrequest extends Operation implements ConsoleInteraction {

    @Override
    String evaluate() {
        try {
            return remoteEvaluation()
        } catch (Exception ex) {
            log.severe("Error en OperationTransactionrequest: " + ex.getMessage())
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        try {
            return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
        } catch (Exception ex) {
            log.severe("Error en OperationTransactionrequest: " + ex.getMessage())
            return ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    String remoteEvaluation() {
        log.info("ENTERING: OperationTransactionrequest.evaluate")

        // An empty reference passes, and a non-empty one must contain an underscore: "A_123" goes
        // on to the console, while "123" returns `LOYALTY_NOT_ORIGINAL_TRANSACTION` without
        // sending anything.
        if (ticket.originalTransaction != '' && !ticket.originalTransaction.contains("_")) {
            String errorString = "Error en OperationTransactionrequest: propiedad originaltransaction inv\u00c3\u00a1lido"
            log.severe(errorString)
            return EvaluationResponse.error(ResponseCodes.LOYALTY_NOT_ORIGINAL_TRANSACTION, 0, ticket)
        }

        Transaction transaction = TransactionFactory.makeTransactionRequest(ticket)
        // `JsonBuilder` serializes the transaction's properties to a JSON string, which is sent
        // together with the "transactionRequest" label.
        return sendMessageToConsole(new JsonBuilder(transaction).toString(), "transactionRequest")
    }
}
