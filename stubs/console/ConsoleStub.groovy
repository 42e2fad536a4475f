/*
 * Stand-in for the external loyalty console, which cannot be had here. It listens on the port of
 * the console.url setting and answers the three messages the operations send as JSON:
 * loyaltyValidation (cards and coupons checked against its registry, customers echoed),
 * transactionRequest (the transaction is recorded and gets a reference "<store>_<key>") and
 * loyaltyVoid (a recorded transaction is voided once). Replies are XML <response ack="...">.
 * Start: ConsoleStub.main(cards file), one card per line as code=type,points.
 */
package console

import cache.Configuration

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import groovy.json.JsonSlurper
import groovy.xml.MarkupBuilder

class ConsoleStub {
    /** code -> [type: ..., points: ...] */
    Map<String, Map<String, Object>> cards = [:]
    /** code -> type */
    Map<String, String> coupons = [:]
    /** reference -> transaction as received */
    Map<String, Map> transactions = [:]
    HttpServer server

    ConsoleStub start() {
        server = HttpServer.create(new InetSocketAddress('localhost', new URL(Configuration.get('console.url')).port), 0)
        server.createContext('/') { HttpExchange ex ->
            Map request = (Map) new JsonSlurper().parse(ex.requestBody)
            byte[] reply = answer(ex.requestURI.path.substring(1), request).getBytes('UTF-8')
            ex.responseHeaders.add('Content-Type', 'application/xml; charset=UTF-8')
            ex.sendResponseHeaders(200, reply.length)
            ex.responseBody.withCloseable { it.write(reply) }
        }
        server.start()
        this
    }

    void stop() { server.stop(0) }

    String answer(String message, Map request) {
        StringWriter out = new StringWriter()
        MarkupBuilder xml = new MarkupBuilder(out)
        xml.doubleQuotes = true
        switch (message) {
            case 'loyaltyValidation':
                xml.response(ack: 0, operation: message) {
                    request.loyaltycards.each { Map c ->
                        Map known = cards[c.code as String]
                        if (known) loyaltycard(sequence: c.sequence, code: c.code, valid: 'true', type: known.type, points: known.points)
                        else loyaltycard(sequence: c.sequence, code: c.code, valid: 'false')
                    }
                    request.coupons.each { Map c ->
                        String type = coupons[c.code as String]
                        coupon(sequence: c.sequence, code: c.code, valid: type != null, type: type ?: '-')
                    }
                    request.customers.each { Map c -> customer(sequence: c.sequence, code: c.code, valid: 'true') }
                }
                break
            case 'transactionRequest':
                String reference = "${request.store}_${request.key}"
                transactions[reference] = request
                xml.response(ack: 0, operation: message, transaction: reference, total: request.total, items: request.items.size())
                break
            case 'loyaltyVoid':
                Map voided = transactions.remove(request.originalTransaction as String)
                xml.response(ack: voided ? 0 : 1, operation: message, transaction: request.originalTransaction)
                break
            default:
                xml.response(ack: 1, operation: message)
        }
        out.toString()
    }

    static void main(String[] args) {
        ConsoleStub stub = new ConsoleStub()
        if (args) new File(args[0]).eachLine { String line ->
            if (line.contains('=')) {
                List<String> v = line.substring(line.indexOf('=') + 1).split(',') as List
                stub.cards[line.substring(0, line.indexOf('=')).trim()] = [type: v[0].trim(), points: v[1].trim() as double]
            }
        }
        stub.start()
        println "Consola de prueba en ${Configuration.get('console.url')}"
    }
}
