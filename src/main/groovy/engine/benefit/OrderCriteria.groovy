/* Order in which a benefit takes its items. */
package engine.benefit

enum OrderCriteria {
    Default, MoreExpensiveFirst, LessExpensiveFirst
}
