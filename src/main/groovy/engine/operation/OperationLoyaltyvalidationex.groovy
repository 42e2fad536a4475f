/*
 * Answers an extended loyalty request for one ticket. When the ticket carries customers, coupons
 * or loyalty cards, a loyalty validation runs first, and its coupon, card and customer data are
 * written back onto the shared ticket; a failed validation ends the request there. A sales
 * evaluation then prices the same ticket. When validation ran, both XML replies are merged into
 * one.
 */
package engine.operation

import catalog.Loyaltycard
import catalog.base.TicketBase

import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import groovy.transform.CompileStatic

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Implementacion de op _loyaltyvalidationex
 *
 */
@CompileStatic
public class OperationLoyaltyvalidationex extends OperationAuto {
    private static final transient Logger log = Logger.getLogger(OperationLoyaltyvalidationex.name)

    public OperationLoyaltyvalidationex() {
    }

    @Override
    public String evaluate() {
        try {
            OperationLoyaltyvalidation loyaltyValidation = Operation.makeOperationFromStatus('loyaltyvalidation') as OperationLoyaltyvalidation
            loyaltyValidation.limitSync = true
            loyaltyValidation.ticket = this.ticket

            Operation sale = Operation.makeOperationFromStatus('sales')
            sale.ticket = this.ticket

            this.ticket.extendedResponse = true

            EvaluationResponse erLoyaltyValidation = null
            // Each collection counts only when it is non-null and non-empty; with none present, no
            // validation runs and the reply is the sale XML alone.
            if ((this.ticket.customers && this.ticket.customers.size() > 0)
                    || (this.ticket.coupons && this.ticket.coupons.size() > 0)
                    || (this.ticket.loyaltycards && this.ticket.loyaltycards.size() > 0))
            {
                erLoyaltyValidation = loyaltyValidation.evaluateCommonAndBase()
                //If the customers or the coupons have some problem with an error; the transaction is not allowed
                if (!this.checkEvaluationResponse(erLoyaltyValidation, 'loyaltyvalidation')){
                    erLoyaltyValidation.ack = ResponseCodes.LOYALTY_ERROR
                    // Only the first ack="0" in the raw reply becomes LOYALTY_EXTENDED_ERROR; a
                    // reply whose ack has another value is returned unchanged.
                    return erLoyaltyValidation.rawResponse.replaceFirst("ack=\"0\"", "ack=\"${ResponseCodes.LOYALTY_EXTENDED_ERROR}\"")
                }

                // These updates happen before the sale step, so the sale evaluates the ticket with
                // the validated data.
                this.updateCouponInfo(erLoyaltyValidation, this.ticket)
                this.updateCardInfo(erLoyaltyValidation, this.ticket)
                this.updateCustomerInfo(erLoyaltyValidation, this.ticket)
            }

            EvaluationResponse erSale = sale.evaluateBase()

            String response = null
            if (erLoyaltyValidation){
                response = this.mergeXMLs(erLoyaltyValidation.rawResponse, erSale.toXml())
                // The first ack="0" in the merged text takes the sale's code, so the overall ack
                // reports the sale outcome.
                response = response.replaceFirst("ack=\"0\"", "ack=\"${erSale.ack}\"")
            }else{
                response = erSale.toXml()
            }

            return response
        } catch (Exception ex) {
            if(log.isLoggable(Level.SEVERE)){
                log.severe("Error en evaluate: AUTO : ${ex.message}")
            }
            return EvaluationResponse.error(ResponseCodes.LOYALTY_EXTENDED_ERROR, 0, this.ticket)
        }
    }

    /**
     * Pairs the i-th entry of the ticket's card map with index i of the response cards, so it
     * relies on both keeping the same order. Cards that already have a type stay untouched, and
     * nothing changes when there are no response cards.
     */
    private void updateCardInfo(EvaluationResponse er, TicketBase ticket) {
        if(er.loyalty.loyaltycards && er.loyalty.loyaltycards.size() > 0) {
            ticket.loyaltycards.eachWithIndex{ Map.Entry<Integer, Loyaltycard> crd, int i ->
                if(!crd.value.type || crd.value.type == '-'){
                    // Card type from the matching response card, '-' when it has none
                    crd.value.type = er.loyalty.loyaltycards[i]?.attributes?.get('type') ?: '-'
                }
            }
        }
    }
}
