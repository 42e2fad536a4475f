/*
 * Checks how each benefit kind computes its values, reading the summed value or points of one
 * promotion's benefit elements from the sales reply. Most cases use ITEMS, a ticket of 20 in
 * department 10 and 25 in department 20, so the amounts below are traced from a total of 45.
 */
import org.junit.Test

import static EngineTestSupport.*
import static org.junit.Assert.*

class BenefitTest {
    @Test
    void contractDiscountIsCappedByTheCustomerBalanceAndNeedsACustomer() {
        // Half of 45 would be 22.5, but the discount is capped by the customer's credit balance of
        // 3, and with no customer on the ticket nothing is given.
        String promo = promotion('1', benefit('ContractPercentageDiscount', 'B1', 'Todo', parameter('value', '50') + parameter('balance', 'credit')))
        assertEquals(3d, sum(run('sales', promo, ticket(ITEMS + '<customer sequence="1" code="C1" credit="3"/>')), '1', 'value'), 0.001d)
        assertEquals(0d, sum(run('sales', promo, ticket()), '1', 'value'), 0.001d)
        // With hasLimit the cap comes from the customer's limit_B1 attribute instead, here 4,
        // while the ticket does not ask to ignore limits.
        String limited = promotion('1', benefit('ContractPercentageDiscount', 'B1', 'Todo', parameter('value', '50') + parameter('hasLimit', 'true')))
        assertEquals(4d, sum(run('sales', limited, ticket(ITEMS + '<customer sequence="1" code="C1" limit_B1="4"/>', 'hasToIgnoreLimits="false"')), '1', 'value'), 0.001d)
    }

    @Test
    void externalBenefitsOfTheTicketGivePercentOrAmountSpreadByPrice() {
        String promo = promotion('1', benefit('External', 'B1', 'Todo', ''))
        // A porc benefit of 10 restricted to item 1 gives 10% of its 20, which is 2.
        def porc = run('sales', promo, ticket(ITEMS + '<benefit sequence="1" code="E1" type="porc" value="10" items="1"/>'))
        assertEquals([1: 2d], porc.promotion.benefit.collectEntries { [(it.@seq.toInteger()): it.@value.toDouble()] })
        // A desc amount of 9 with no items given is spread by price: 9 times 20/45 is 4 and 9
        // times 25/45 is 5.
        def desc = run('sales', promo, ticket(ITEMS + '<benefit sequence="1" code="E2" type="desc" value="9"/>'))
        assertEquals([1: 4d, 2: 5d], desc.promotion.benefit.collectEntries { [(it.@seq.toInteger()): it.@value.toDouble()] })
    }

    @Test
    void redeemTakesTheBestOptionTheCardCanPay() {
        String options = '''<redeemOptions><redeemOption benefitToApplyOptionCode="amount" requiredPoints="100" applyValue="5"/>
            <redeemOption benefitToApplyOptionCode="percentage" requiredPoints="500" applyValue="50"/></redeemOptions>'''
        String promo = promotion('1', benefit('RedeemWithOptions', 'B1', 'Todo', '', options))
        // With 600 points the 50% option for 500 points is payable and best, 22.5 off with a debit
        // of 500; with 150 only 5 off for 100 points remains, and without a card nothing applies.
        def rich = run('sales', promo, ticket(ITEMS + '<loyaltycard sequence="1" code="4000111" type="GOLD" points="600"/>'))
        assertEquals(22.5d, sum(rich, '1', 'value'), 0.01d)
        assertEquals(-500d, sum(rich, '1', 'points'), 0.01d)
        def poor = run('sales', promo, ticket(ITEMS + '<loyaltycard sequence="1" code="4000111" type="GOLD" points="150"/>'))
        assertEquals(5d, sum(poor, '1', 'value'), 0.01d)
        assertEquals(0, run('sales', promo, ticket()).promotion.benefit.size())
        // Three single-unit combinations of item 1 would each redeem 100 points, but a card with
        // 250 pays for only two, so two debits appear.
        String combo = promo.replace('<benefits>', '<combo><combo-component use-set="Lacteos" min="1" max="1" attribute="qty"/></combo><benefits>')
        String threeCombos = ticket('<item sequence="1" code="1001" qty="3" unitprice="10" department="10"/><loyaltycard sequence="1" code="4000111" type="GOLD" points="250"/>')
        assertEquals([-100d, -100d], run('sales', combo, threeCombos).promotion.benefit*.@points*.toDouble())
    }

    @Test
    void staggeredStepFollowsTheQuantityReached() {
        String steps = '''<staggered unit="qty"><staggeredStep nro="1" min="1" max="2" applyValue="5"/>
            <staggeredStep nro="2" min="3" max="99" applyValue="20"/></staggered>'''
        String promo = promotion('1', benefit('PercentageDiscount', 'B1', 'Todo', '', steps))
        // The default ticket holds 3 units, step 2, so 20% of 45 gives 9; a lone item of 2 units
        // totalling 20 stays in step 1 and gets 5%, which is 1.
        assertEquals(9d, sum(run('sales', promo, ticket()), '1', 'value'), 0.001d)
        assertEquals(1d, sum(run('sales', promo, ticket('<item sequence="1" code="1001" qty="2" unitprice="10"/>')), '1', 'value'), 0.001d)
    }

    @Test
    void proratedDiscountIsSpreadOverTheConditionParticipants() {
        String promo = '''<promotion nro="1" name="Prorrateo" className="Modular" reportParticipants="true"><sets>
            <set name="Lacteos" type="item"><parameter key="department" value="10"/></set><set name="Otros" type="item"><parameter key="department" value="20"/></set></sets>''' +
                condition('MoreThan', 'Otros', 'qty', '0') +
                '<benefits>' + benefit('PercentageDiscount', 'B1', 'Lacteos', parameter('value', '50') + parameter('prorateBCP', 'true')) + '</benefits></promotion>'
        // Half of item 1's 20 is 10, and prorateBCP moves it onto item 2, the only participant of
        // the Otros condition.
        def reply = run('sales', promo, ticket())
        assertEquals([2: 10d], reply.promotion.benefit.collectEntries { [(it.@seq.toInteger()): it.@value.toDouble()] })
    }

    @Test
    void discountIsKeptOnlyWhenThePaymentCoversWhatIsLeftToPay() {
        String promo = '''<promotion nro="1" name="Pago" className="Modular"><sets><set name="Todo" type="item"/>
            <set name="Tarjeta" type="payment"><parameter key="type" value="card"/></set></sets>''' +
                condition('PaymentTotalBenefitedItems', 'Tarjeta', 'amount', '1') +
                '<benefits>' + benefit('PercentageDiscount', 'B1', 'Todo', parameter('value', '10')) + '</benefits></promotion>'
        // 10% of 45 leaves 40.5 to pay; a card payment of 45 covers it and the 4.5 stays, while 20
        // does not and the discount drops to 0.
        assertEquals(4.5d, sum(run('sales', promo, ticket(ITEMS + '<payment sequence="1" type="card" amount="45"/>')), '1', 'value'), 0.001d)
        assertEquals(0d, sum(run('sales', promo, ticket(ITEMS + '<payment sequence="1" type="card" amount="20"/>')), '1', 'value'), 0.001d)
    }

    @Test
    void comboGivesTheBenefitOncePerCompleteCombination() {
        String combo = '''<combo><combo-component use-set="Lacteos" min="1" max="1" attribute="qty"/>
            <combo-component use-set="Otros" min="1" max="1" attribute="qty"/></combo>'''
        String promo = '''<promotion nro="1" name="Combo" className="Modular"><sets>
            <set name="Lacteos" type="item"><parameter key="department" value="10"/></set><set name="Otros" type="item"><parameter key="department" value="20"/></set></sets>''' +
                combo + '<benefits>' + benefit('PercentageDiscount', 'B1', 'Lacteos', parameter('value', '50')) + '</benefits></promotion>'
        // Item 1 (2 units, department 10) and item 2 (1 unit, department 20) form one complete
        // combination, so one unit of 10 gets 50%: value 5 for quantity 1; dropping the first min
        // gives the same.
        def reply = run('sales', promo, ticket())
        assertEquals(5d, sum(reply, '1', 'value'), 0.001d)
        assertEquals(1d, sum(reply, '1', 'qty'), 0.001d)
        assertEquals(5d, sum(run('sales', promo.replaceFirst(' min="1"', ''), ticket()), '1', 'value'), 0.001d)
        String threeForTwo = promotion('2', benefit('PercentageDiscount', 'B2', 'Lacteos', parameter('value', '100')).replace('name="Lacteos"/>', 'name="Lacteos" max="1" attribute="qty"/>'), '',
                '<combo><combo-component use-set="Lacteos" min="2" max="2" attribute="qty"/><combo-component use-set="Lacteos" min="1" max="1" attribute="qty"/></combo>')
        // Promotion 2 has no condition; a combination takes 3 units of item 1 and frees one unit
        // of 10, so 3 and 5 units each complete only one combination.
        [3: 10d, 5: 10d].each { qty, free -> assertEquals(free, sum(run('sales', threeForTwo, ticket("<item sequence=\"1\" code=\"1001\" qty=\"$qty\" unitprice=\"10\" department=\"10\"/>")), '2', 'value'), 0.001d) }
    }

    @Test
    void pointsAndDiscountsAreRoundedHalfUpToTwoDecimals() {
        String items = '<item sequence="1" code="1" qty="1" unitprice="10.05"/><item sequence="2" code="2" qty="1" unitprice="25"/><item sequence="3" code="3" qty="1" unitprice="12"/>'
        // 100 points spread by price over 47.05: 10.05 and 25 round to 21.36 and 53.13, and the
        // expected 25.51 rather than the rounded 25.50 makes the three sum to exactly 100.
        def reply = run('sales', promotion('1', benefit('Loyalty', 'B1', 'Todo', parameter('value', '100'))) +
                promotion('2', benefit('PercentageDiscount', 'B2', 'Todo', parameter('value', '10'))), ticket(items))
        assertEquals([21.36d, 53.13d, 25.51d], reply.promotion.find { it.@nro == '1' }.benefit*.@points*.toDouble())
        // 10% of 10.05 is 1.005, expected as 1.01 with zero tolerance.
        assertEquals(1.01d, reply.promotion.find { it.@nro == '2' }.benefit.find { it.@seq == '1' }.@value.toDouble(), 0d)
    }
}
