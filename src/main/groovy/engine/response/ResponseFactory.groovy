/* Builds EvaluationResponse objects from evaluations, errors and console replies. */
package engine.response

import catalog.CatalogBase
import catalog.base.TicketBase

import groovy.util.XmlSlurper

class ResponseFactory {
    static EvaluationResponse makeEvaluationResponse(TicketBase ticket, List<PromotionApply> applies, int ack) {
        // rawResponse stays null, so the reply text comes from toXml.
        new EvaluationResponse(ticket: ticket, promotionApplies: applies, ack: ack)
    }

    static EvaluationResponse makeErrorResponse(TicketBase ticket, int ack) {
        // rawResponse already holds the error XML with zero promotions, so evaluate answers that
        // text.
        new EvaluationResponse(ticket: ticket, ack: ack, rawResponse: EvaluationResponse.error(ack, 0, ticket))
    }

    /** Reads ack and the loyalty card, coupon and customer elements of a console reply. */
    static EvaluationResponse makeEvaluationResponseFromConsole(TicketBase ticket, String xml) {
        def root = new XmlSlurper().parseText(xml)
        // A missing ack attribute reads as an empty string and becomes 0, the OK code.
        EvaluationResponse er = new EvaluationResponse(ticket: ticket, rawResponse: xml, ack: (root.@ack.toString() ?: '0') as int)
        root.children().each { node ->
            List<CatalogBase> target = er.loyalty.properties[node.name() + 's'] as List<CatalogBase>
            target?.add(new CatalogBase(attributes: node.attributes().collectEntries { k, v -> [k, v.toString()] }))
        }
        er
    }
}
