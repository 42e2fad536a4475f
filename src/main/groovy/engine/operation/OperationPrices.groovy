/*
 * Prices a sale ticket through the PriceListManager singleton. evaluateBase loads the price list
 * onto the ticket, then applies sale prices, and reports OPERATION_OK or PRICES_ERROR. evaluate
 * turns a successful result into the prices reply text and a failure into the error reply.
 */
package engine.operation

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.transform.CompileStatic

import java.util.logging.Level
import java.util.logging.Logger

import prices.PriceListManager

@CompileStatic
public class OperationPrices extends Operation{
    private static final transient Logger log = Logger.getLogger(OperationPrices.name)

     public OperationPrices() {
     }

    @Override
    public String evaluate() {
        try {
            EvaluationResponse er = this.evaluateBase()
            int resCode = er?.ack

            // evaluateBase catches its own failures and returns PRICES_ERROR, so a pricing failure
            // arrives here as a non-OK ack and answers the error XML that response carries.
            if(resCode == ResponseCodes.OPERATION_OK) {
                return er.pricessResponse()
            }else {
                return er?.rawResponse
            }
        } catch (Exception ex) {
            if(log.isLoggable(Level.SEVERE)){
                log.severe("<--OperationPrices:Error: ${ex.message}")
            }
            return EvaluationResponse.error(ResponseCodes.PRICES_ERROR, 0,this.ticket)
        }
    }

    @Override
    public EvaluationResponse evaluateBase() {
        try{
            PriceListManager.getInstance().fillPriceListTicket(this.ticket)
            PriceListManager.getInstance().processSalePrices(this.ticket)

            return ResponseFactory.makeEvaluationResponse(this.ticket, [], ResponseCodes.OPERATION_OK)
        } catch (Exception ex) {
            if(log.isLoggable(Level.SEVERE)){
                log.severe("<--OperationPrices:error: ${ex.message}")
            }
            //Construir la respuesta en caso de error
            return ResponseFactory.makeErrorResponse(this.ticket, ResponseCodes.PRICES_ERROR)
        }
    }

}
