/*
 * Stand-in for the external loyalty console, which cannot be had here. It listens on the port of
 * the console.url setting and answers the three messages the operations send as JSON:
 * loyaltyValidation (cards, coupons and customers checked against its registry; with limitSync the
 * customers' limit balances are sent back),
 * transactionRequest (the transaction is recorded and gets a reference "<store>_<key>") and
 * loyaltyVoid (a recorded transaction is voided once). Replies are XML <response ack="...">.
 * Start: ConsoleStub.main(registry file), one entry per line: code=type,points for a card,
 * coupon.code=type for a coupon, customer.code=attribute:value,... for a customer's balances.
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
    /** code -> balance attribute (limit_<benefit> or a balance name) -> value */
    Map<String, Map<String, String>> customers = [:]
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
                    request.customers.each { Map c ->
                        Map<String, String> balances = customers[c.code as String]
                        customer([sequence: c.sequence, code: c.code, valid: balances != null] + (balances != null && request.limitSync ? balances : [:]))
                    }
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

    ConsoleStub load(File registry) {
        Properties entries = new Properties()
        registry.withReader { entries.load(it) }
        entries.each { String key, String value ->
            List<String> v = value.split(',')*.trim()
            if (key.startsWith('coupon.')) coupons[key.substring(7)] = value.trim()
            else if (key.startsWith('customer.')) customers[key.substring(9)] = v.collectEntries { it.split(':')*.trim() as List }
            else cards[key] = [type: v[0], points: v[1] as double]
        }
        this
    }

    static void main(String[] args) {
        ConsoleStub stub = new ConsoleStub()
        if (args) stub.load(new File(args[0]))
        stub.start()
        println "Consola de prueba en ${Configuration.get('console.url')}"
    }
}
