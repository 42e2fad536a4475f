/*
 * One way to redeem card points: benefitToApply 'percentage' or 'amount' of applyValue, for
 * requiredPoints (per unit when forEachUnit is 'true'), open to cards of cardType ('-' any) that
 * hold at least cardPoints.
 */
package engine.benefit

class RedeemOption implements Serializable {
    String benefitToApply
    String forEachUnit
    Double requiredPoints
    Double applyValue
    Double cardPoints
    String cardType
    String order
}
