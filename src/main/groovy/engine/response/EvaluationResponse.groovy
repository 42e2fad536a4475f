/*
 * The reply of an operation: ack, the applied promotions with their benefit applies (and their
 * condition participants when reported), the suggestions of promotions that did not apply, or the
 * raw XML the console answered with and the loyalty elements read from it.
 */
package engine.response

import catalog.CatalogBase
import catalog.Item
import catalog.Ticket
import catalog.base.TicketBase

import engine.promotion.Suggestion

import groovy.xml.MarkupBuilder

class EvaluationResponse {
    /**
     * Stays OPERATION_OK unless a factory passes an error code.
     */
    int ack = ResponseCodes.OPERATION_OK
    TicketBase ticket
    List<PromotionApply> promotionApplies = []
    /** promotion number -> what it suggests */
    Map<String, Suggestion> suggestions = [:]
    /**
     * When set, OperationSales.evaluate returns this text and toXml is not called.
     */
    String rawResponse
    LoyaltyResponse loyalty = new LoyaltyResponse()

    static class LoyaltyResponse {
        List<CatalogBase> loyaltycards = []
        List<CatalogBase> coupons = []
        List<CatalogBase> customers = []
    }

    /**
     * The closure's element calls are sent to the builder, so each call inside it, such as
     * response(...), writes that element. Attributes are written in double quotes.
     */
    private static String xml(Closure body) {
        StringWriter w = new StringWriter()
        MarkupBuilder b = new MarkupBuilder(w)
        b.doubleQuotes = true
        body.delegate = b
        body.call()
        w.toString()
    }

    static String error(int ack, int promotions, TicketBase ticket) {
        // A missing ticket gives an empty ticket attribute.
        xml { response(ack: ack, ticket: ticket?.keyTicket ?: '', promotions: promotions) }
    }

    String toXml() {
        List<PromotionApply> applies = promotionApplies
        Map<String, Suggestion> suggested = suggestions
        int code = ack
        String key = ticket?.keyTicket ?: ''
        boolean forceParticipants = ticket?.forceParticipants
        xml {
            // Lists every element of each map named in Ticket.ELEMENT_MAPS. The element type is
            // the map name without its last letter, for example items becomes item, and qty is
            // written as 1 when the element has none.
            Closure participants = { Ticket t ->
                Ticket.ELEMENT_MAPS.each { String name ->
                    ((Map<Integer, CatalogBase>) t.getProperty(name)).values().each { participant(type: name[0..-2], seq: it.sequence, qty: it.getValue('qty') ?: 1) }
                }
            }
            response(ack: code, ticket: key, promotions: applies.size()) {
                applies.each { PromotionApply pa ->
                    promotion(nro: pa.promotionBase.nro, name: pa.promotionBase.name, descriptor: pa.promotionBase.descriptor) {
                        pa.benefitAppliedElements.each { BenefitApply ba ->
                            benefit(nro: ba.benefit?.benefitNumber ?: '', type: ba.benefit?.benefitType ?: '', seq: ba.seq, qty: ba.qty,
                                    value: ba.value, valueWithTaxes: ba.valueWithTaxes, points: ba.points, pointsType: ba.benefit?.type ?: '')
                        }
                        // Condition participants appear only when the promotion reports them or
                        // the ticket forces them; findAll() drops null condition tickets first.
                        if (pa.promotionBase.reportParticipants || forceParticipants) pa.conditionAppliedElements.findAll().each(participants)
                    }
                }
                // Each suggestion lists the elements of the ticket stored with it.
                suggested.each { String nro, Suggestion s -> suggestion(nro: nro, descriptor: s.descriptorForSuggestion) { participants(s.ticket) } }
            }
        }
    }

    String pricessResponse() {
        Collection<Item> lines = ticket.items.values()
        int code = ack
        xml {
            // Writes one item element per ticket line, with its unit price, original price and
            // xprice.
            response(ack: code, ticket: ticket.keyTicket, priceList: ticket.priceList) {
                lines.each { Item i -> item(seq: i.sequence, code: i.code, unitprice: i.unitprice, originalprice: i.getUnitXPriceOriginal(), xprice: i.getXprice()) }
            }
        }
    }
}
