/*
 * Checks each operation against one ConsoleStub shared by the class, whose registry knows card
 * 4000111, coupon CUP10 and customer C1; tests read the stub's recorded transactions directly.
 */
import catalog.Ticket
import console.ConsoleStub
import engine.interpreter.InterpreterManager
import engine.operation.Operation
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import static EngineTestSupport.*
import static org.junit.Assert.*

class OperationTest {
    static ConsoleStub console
    static final String PROMOTIONS = promotion('1', benefit('PercentageDiscount', 'B1', 'Lacteos', parameter('value', '10')))

    @BeforeClass
    static void startConsole() {
        // The stub binds to the port of the console.url setting, so the property is set before it
        // starts and cleared after it stops.
        System.setProperty('console.url', 'http://localhost:18765')
        console = new ConsoleStub(cards: ['4000111': [type: 'GOLD', points: 1200d]], coupons: [CUP10: 'DISCOUNT'], customers: [C1: [limit_B2: '4']]).start()
    }

    @AfterClass
    static void stopConsole() {
        console.stop()
        System.clearProperty('console.url')
    }

    @Test
    void loyaltyValidationExWritesTheCardTypeBackAndAddsTheSale() {
        Operation op = Operation.makeOperationFromStatus('loyaltyvalidationex')
        op.ticket = Ticket.fromXml(ticket(ITEMS + '<loyaltycard sequence="1" code="4000111"/>'))
        // Promotions are loaded before evaluate so the reply can carry promotion 1's discount of
        // 2.
        InterpreterManager.loadPromotions("<promotions>$PROMOTIONS</promotions>")
        def reply = new XmlSlurper().parseText(op.evaluate())
        assertEquals('0', reply.@ack.toString())
        assertEquals('GOLD', reply.loyaltycard.@type.toString())
        assertEquals(2d, sum(reply, '1', 'value'), 0.001d)
        // The card type from the console is also written into the ticket object, not only into the
        // reply.
        assertEquals('GOLD', op.ticket.loyaltycards[1].type)
    }

    @Test
    void loyaltyValidationExTypesTheCouponAndCapsTheContractDiscountByTheCustomerBalance() {
        String contract = promotion('2', benefit('ContractPercentageDiscount', 'B2', 'Todo', parameter('value', '50') + parameter('hasLimit', 'true')))
        // Half of 45 would be 22.5; the cap of 4 is the customer's limit_B2, which the stub sends
        // back only when the request has limitSync.
        def reply = run('loyaltyvalidationex', contract, ticket(ITEMS + '<coupon sequence="1" code="CUP10"/><customer sequence="1" code="C1"/>'))
        assertEquals('0', reply.@ack.toString())
        assertEquals('DISCOUNT', reply.coupon.@type.toString())
        assertEquals(4d, sum(reply, '2', 'value'), 0.001d)
    }

    @Test
    void loyaltyValidationExAnswersExtendedErrorForAnUnknownCard() {
        def reply = run('loyaltyvalidationex', PROMOTIONS, ticket(ITEMS + '<loyaltycard sequence="1" code="999"/>'))
        // An unknown card answers ack 31 and marks that card invalid.
        assertEquals('31', reply.@ack.toString())
        assertEquals('false', reply.loyaltycard.@valid.toString())
    }

    @Test
    void transactionRequestIsRecordedAndLoyaltyVoidCancelsIt() {
        assertEquals('1_T-9', run('transactionrequest', PROMOTIONS, ticket()).@transaction.toString())
        // The stub names the transaction store_key, 1_T-9, and the total is the items' xprice sum,
        // 20 plus 25.
        assertEquals(45d, console.transactions['1_T-9'].total as double, 0.001d)
        // The stub removes the recorded entry on void, so it is gone afterwards.
        assertEquals('0', run('loyaltyvoid', PROMOTIONS, ticket('', 'originalTransaction="1_T-9"')).@ack.toString())
        assertFalse(console.transactions.containsKey('1_T-9'))
    }

    @Test
    void transactionRequestRefusesAnOriginalTransactionWithoutUnderscoreWithoutSending() {
        // Ack 32 with nothing recorded shows the request never reached the stub.
        assertEquals('32', run('transactionrequest', PROMOTIONS, ticket(ITEMS, 'originalTransaction="123"')).@ack.toString())
        assertTrue(console.transactions.isEmpty())
    }

    @Test
    void loyaltyVoidAnswersLoyaltyErrorWhenTheConsoleCannotBeReached() {
        // Port 1 has no listener, giving ack 30; the finally restores the stub's address for later
        // tests.
        System.setProperty('console.url', 'http://localhost:1')
        try {
            assertEquals('30', run('loyaltyvoid', PROMOTIONS, ticket('', 'originalTransaction="1_T-9"')).@ack.toString())
        } finally {
            System.setProperty('console.url', 'http://localhost:18765')
        }
    }

    @Test
    void pricesFillTheListPriceAndApplyTheLowerSalePrice() {
        def reply = run('prices', PROMOTIONS, ticket(ITEMS, 'priceList="L1"'))
        // Per the expected values, list L1 prices item 1 at 10 and item 2 at 25 with a lower sale
        // price of 20, which becomes the unit price while originalprice keeps 25; an unknown list
        // answers ack 20.
        assertEquals([1: ['10.0', '10.0'], 2: ['20.0', '25.0']], reply.item.collectEntries { [(it.@seq.toInteger()): [it.@unitprice.toString(), it.@originalprice.toString()]] })
        assertEquals('20', run('prices', PROMOTIONS, ticket(ITEMS, 'priceList="NOPE"')).@ack.toString())
    }

    @Test
    void paymentInPointsAddsADebitOfThosePoints() {
        // A points payment of 200 shows up as promotion 0 with a debit of 200 points, each benefit
        // carrying the payment's pointsType.
        def reply = run('sales', PROMOTIONS, ticket(ITEMS + '<payment sequence="1" type="points" amount="200" pointsType="GOLD"/>'))
        assertEquals(-200d, sum(reply, '0', 'points'), 0.01d)
        assertEquals(['GOLD'], reply.promotion.find { it.@nro == '0' }.benefit*.@pointsType*.toString().unique())
    }
}
