/* One limit of a benefit on a ticket: how much it allows and how much is used. */
package engine.benefit

class LimitStatus implements Serializable {
    double limit
    double used

    boolean isExhausted() { used >= limit }
}
