/*
 * Start: main(operation, promotions XML file, ticket XML file) compiles the promotions, answers
 * the operation for the ticket and prints the XML reply.
 */
import catalog.Ticket

import engine.interpreter.InterpreterManager
import engine.operation.Operation

class Main {
    static String run(String operation, String promotionsXml, String ticketXml) {
        InterpreterManager.loadPromotions(promotionsXml)
        Operation op = Operation.makeOperationFromStatus(operation)
        op.ticket = Ticket.fromXml(ticketXml)
        op.evaluate()
    }

    static void main(String[] args) {
        if (args.length != 3) {
            System.err.println('uso: Main <sales|loyaltyvalidation|loyaltyvalidationex|loyaltyvoid|transactionrequest|prices> <promociones.xml> <ticket.xml>')
            System.exit(1)
        }
        println run(args[0], new File(args[1]).getText('UTF-8'), new File(args[2]).getText('UTF-8'))
    }
}
