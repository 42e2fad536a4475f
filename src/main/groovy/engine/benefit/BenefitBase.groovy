/*
 * A benefit of a promotion: the items it may apply to (benefitedItemsSet, in its order criteria,
 * up to benefitedItemsMax of benefitedItemsAttr and only from benefitedItemsMin on), the value
 * read from the promotion XML, and the transaction limit it is capped by. Subclasses compute the
 * apply of each item.
 */
package engine.benefit

import catalog.Item
import catalog.Ticket

import cache.Configuration

import engine.response.BenefitApply

abstract class BenefitBase implements Serializable {
    static final String TYPE_BOOL = 'bool'
    static final String TYPE_STRING = 'string'
    static final Map<String, String> fixedAttributes = [value: TYPE_STRING, type: TYPE_STRING, hasLimit: TYPE_BOOL,
            prorateBCP: TYPE_BOOL, applicationPriceType: TYPE_STRING, limit: TYPE_STRING]

    String benefitType
    String benefitNumber
    String value
    Double valueNum
    String type = '-'
    boolean hasLimit = false
    boolean prorateBCP = false
    String applicationPriceType = ''
    String limit
    Map<String, String> additionalAttributes = [:]

    Closure benefitedItemsSet
    OrderCriteria benefitItemsOrderCriteria = OrderCriteria.Default
    String orderCriteria
    Double benefitedItemsMax
    String benefitedItemsAttr
    Double benefitedItemsMin
    String max, attribute, min

    List<StaggeredStep> staggered
    String staggeredUnit

    /** Turns the texts read from the XML into the numbers and criteria the benefit works with. */
    void fixNaming() {
        if (value != null && value.isNumber()) valueNum = value as Double
        if (orderCriteria) benefitItemsOrderCriteria = OrderCriteria.values().find { it.name() == orderCriteria } ?: OrderCriteria.Default
        if (benefitedItemsMax == null && max) benefitedItemsMax = max as Double
        if (benefitedItemsMin == null && min) benefitedItemsMin = min as Double
        if (benefitedItemsAttr == null && attribute) benefitedItemsAttr = attribute
    }

    boolean isMonetary() { true }

    boolean ignoreLimits() { false }

    BenefitApply calculate(Item item, double value) { null }

    /** The value of the step the benefited items reach (qty or amount), else valueNum. */
    double currentValue(Collection<Item> items) {
        if (!staggered) return valueNum ?: 0d
        double amount = items.sum(0d) { Item i -> staggeredUnit == 'qty' ? i.qty : i.getXprice() } as double
        staggered.find { it.contains(amount) }?.applyValue ?: 0d
    }

    /** The items of the set in order, cut at benefitedItemsMax; none when under benefitedItemsMin. */
    Collection<Item> getBenefitSet(Ticket ticket) {
        List<Item> items = ticket.items.values().findAll { benefitedItemsSet.call(it) } as List<Item>
        if (benefitItemsOrderCriteria == OrderCriteria.MoreExpensiveFirst) items = items.sort { -it.unitprice }
        if (benefitItemsOrderCriteria == OrderCriteria.LessExpensiveFirst) items = items.sort { it.unitprice }
        String attr = benefitedItemsAttr ?: Item.QTY
        if (benefitedItemsMin != null && (items.sum(0d) { it.getValue(attr) as double } as double) < benefitedItemsMin) return []
        if (benefitedItemsMax == null) return items
        List<Item> res = []
        double left = benefitedItemsMax
        for (Item item : items) {
            double v = item.getValue(attr) as double
            if (left <= 0) break
            if (v <= left) {
                res << item
            } else {
                Item part = item.clone()
                part.qty = item.qty * left / v
                part.xprice = item.getXprice() * left / v
                res << part
            }
            left -= v
        }
        res
    }

    List<BenefitApply> process(Ticket ticket) {
        Collection<Item> items = getBenefitSet(ticket)
        double value = currentValue(items)
        String group = UUID.randomUUID().toString()
        List<BenefitApply> res = items.collect { Item item ->
            BenefitApply apply = calculate(item, value)
            apply?.with { it.seq = item.sequence; it.benefit = this; it.group = group; it.staggeredValue = staggered ? value : null }
            apply
        }.findAll { it != null && (it.value != 0 || it.points != 0) } as List<BenefitApply>
        applyLimit(res, ticket)
    }

    /** Caps the values by what is left of the benefit's transaction limit and writes the rest back. */
    List<BenefitApply> applyLimit(List<BenefitApply> res, Ticket ticket) {
        if (!hasLimit || ignoreLimits() || ticket.hasToIgnoreLimits || limit == null) return res
        double left = ticket.trxLimits.containsKey(benefitNumber) ? ticket.trxLimits[benefitNumber] : limit as double
        res.each { BenefitApply ba ->
            double v = Math.min(ba.value, Math.max(left, 0d))
            if (v < ba.value) {
                ba.valueWithTaxes = ba.value ? ba.valueWithTaxes * v / ba.value : 0
                ba.value = v
            }
            left -= v
        }
        ticket.trxLimits[benefitNumber] = left
        ticket.limitBalances[benefitNumber] = [new LimitStatus(limit: limit as double, used: (limit as double) - left)] as Set
        res.findAll { it.value > 0 }
    }

    static double rounded(double v) { Configuration.roundDecimal(v) }
}
