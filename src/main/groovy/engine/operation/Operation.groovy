/* An operation on a ticket, made from its name, answering XML. */
package engine.operation

import catalog.Ticket

import engine.response.EvaluationResponse

abstract class Operation {
    /**
     * Keys are the status names a caller sends; makeOperationFromStatus creates a new instance
     * from the matching class on each call.
     */
    static final Map<String, Class<? extends Operation>> operations = [sales: OperationSales, loyaltyvalidation: OperationLoyaltyvalidation,
            loyaltyvalidationex: OperationLoyaltyvalidationex, loyaltyvoid: OperationLoyaltyvoid,
            transactionrequest: OperationTransactionrequest, prices: OperationPrices]

    Ticket ticket

    /**
     * Only the no-argument constructor is used, so the returned operation has no ticket until the
     * caller sets one. An unknown status throws IllegalArgumentException.
     */
    static Operation makeOperationFromStatus(String status) {
        Class<? extends Operation> cls = operations[status]
        if (cls == null) throw new IllegalArgumentException("Operacion desconocida: ${status}")
        cls.getDeclaredConstructor().newInstance()
    }

    abstract String evaluate()

    abstract EvaluationResponse evaluateBase()
}
