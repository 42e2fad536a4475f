/*
 * Voids a loyalty transaction by handing it to the console. The ticket is turned into a
 * loyalty-void transaction, serialized to JSON and sent under the 'loyaltyVoid' message. evaluate
 * returns the console reply as text, while evaluateBase wraps the same reply in an
 * EvaluationResponse; both turn any exception into a LOYALTY_ERROR reply.
 */
package engine.operation

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.transform.CompileStatic

import java.util.logging.Level
import java.util.logging.Logger

import transactions.model.Transaction
import transactions.model.TransactionFactory

@CompileStatic
public class OperationLoyaltyvoid extends Operation implements ConsoleInteraction {
    private static final transient Logger log = Logger.getLogger(OperationLoyaltyvoid.name)

    public OperationLoyaltyvoid() {
    }

    @Override
    public String evaluate() {
       try {
            return this.remoteEvaluation()
        } catch (Exception ex) {
            if(log.isLoggable(Level.SEVERE)){
                log.severe("Error en _loyaltyvoid: ${ex.message}")
            }
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, this.ticket)
        }
    }

    @Override
    public EvaluationResponse evaluateBase() {
       try {
           // A failure inside remoteEvaluation surfaces here as an error response object, not as
           // the error string that evaluate returns.
           return ResponseFactory.makeEvaluationResponseFromConsole(this.ticket, this.remoteEvaluation())
        } catch (Exception ex) {
            if(log.isLoggable(Level.SEVERE)){
                log.severe("Error en _loyaltyvoid: ${ex.message}")
            }
            return ResponseFactory.makeErrorResponse(this.ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    public String remoteEvaluation() {
        log.info("ENTERING: OperationLoyaltyvoid.evaluate")
        Transaction transaction = TransactionFactory.makeTransactionLoyaltyVoid(this.ticket)
        // The console reply is returned as received.
        return this.sendMessageToConsole(new JsonBuilder(transaction).toString(), 'loyaltyVoid')
    }
}
