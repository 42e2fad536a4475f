/* ack values of the operation replies. */
package engine.response

/**
 * Zero means success. Error codes are grouped by operation: 10s sales, 20s prices, 30s loyalty.
 */
class ResponseCodes {
    static final int OPERATION_OK = 0
    static final int SALES_ERROR = 10
    static final int PRICES_ERROR = 20
    static final int LOYALTY_ERROR = 30
    static final int LOYALTY_EXTENDED_ERROR = 31
    static final int LOYALTY_NOT_ORIGINAL_TRANSACTION = 32
}
