/*
 * Shared steps of the operations that combine others: checking a loyalty validation reply,
 * writing its coupons and customers back on the ticket and merging two XML replies.
 */
package engine.operation

import catalog.CatalogBase
import catalog.base.TicketBase

import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import groovy.xml.XmlParser
import groovy.xml.XmlUtil

abstract class OperationAuto extends Operation {
    @Override
    EvaluationResponse evaluateBase() {
        throw new UnsupportedOperationException()
    }

    /** OK ack and no element of the reply marked valid="false". */
    boolean checkEvaluationResponse(EvaluationResponse er, String operation) {
        er != null && er.ack == ResponseCodes.OPERATION_OK &&
                !(er.loyalty.loyaltycards + er.loyalty.coupons + er.loyalty.customers).any { it.attributes['valid'] == 'false' }
    }

    private static void update(List<CatalogBase> replies, Map<Integer, ? extends CatalogBase> elements, List<String> names) {
        replies.each { CatalogBase r ->
            CatalogBase e = elements[r.attributes['sequence'] as Integer]
            names.each { n -> if (e != null && r.attributes[n] != null) e.load([(n): r.attributes[n]]) }
        }
    }

    void updateCouponInfo(EvaluationResponse er, TicketBase ticket) {
        update(er.loyalty.coupons, ticket.coupons, ['valid', 'type'])
    }

    void updateCustomerInfo(EvaluationResponse er, TicketBase ticket) {
        update(er.loyalty.customers, ticket.customers, er.loyalty.customers.collectMany { it.attributes.keySet() - ['sequence', 'valid'] }.unique())
    }

    /** The second reply's elements appended inside the first reply's root. */
    String mergeXMLs(String first, String second) {
        Node a = new XmlParser().parseText(first), b = new XmlParser().parseText(second)
        b.children().each { a.append((Node) it) }
        XmlUtil.serialize(a)
    }
}
