/*
 * What is loaded once and shared by the operations: the promotions compiled from the promotions
 * XML and the evaluation function tree the sales operation runs them through.
 */
package cache

import catalog.Ticket

import engine.benefit.LimitStatus
import engine.evaluation.FunctionBase
import engine.promotion.PromotionBase

class CacheDataManager {
    static List<PromotionBase> promotions = []
    static FunctionBase evaluation

    /** A benefit is blacklisted for the ticket once one of its limits has no balance left. */
    static boolean benefitIsOnBlackList(String benefitNumber, Ticket ticket) {
        Set<LimitStatus> limits = ticket.limitBalances?.get(benefitNumber)
        limits != null && limits.any { it.isExhausted() }
    }
}
