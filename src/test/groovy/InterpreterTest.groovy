/*
 * Checks the step that turns promotion XML into Groovy source and then into promotions: the
 * generated class is compiled and run directly, invalid definitions must raise
 * InterpreterParsingException, and condition kinds are judged by whether a sales run answers any
 * promotion.
 */
import engine.benefit.OrderCriteria
import engine.benefit.PercentageDiscountBenefit
import engine.interpreter.InterpreterManager
import engine.interpreter.PromotionInterpreter
import engine.promotion.ModularPromotion
import exceptions.InterpreterParsingException
import groovy.util.slurpersupport.NodeChild
import org.junit.Test

import static EngineTestSupport.*
import static org.junit.Assert.*

class InterpreterTest {
    // Promotion 7 gives 10% on Lacteos when Lacteos holds at least 2 units.
    static final String PROMOTION = promotion('7', benefit('PercentageDiscount', 'B7', 'Lacteos', parameter('value', '10')),
            condition('EqualOrMoreThan', 'Lacteos', 'qty', '2')).replace('name="Lacteos"/>', 'name="Lacteos" order-criteria="Cheapest"/>')

    static PromotionInterpreter interpreter(String promotionXml) {
        new PromotionInterpreter(new XmlSlurper().parseText("<promotions>$promotionXml</promotions>").promotion[0] as NodeChild)
    }

    // The default ticket date falls on a Thursday, which the WeekDay checks rely on.
    static boolean applies(String cond, String ticketAttributes = 'date="2026-12-24"') {
        String promo = promotion('1', benefit('PercentageDiscount', 'B1', 'Todo', parameter('value', '10')), cond)
        run('sales', promo, ticket(ITEMS, ticketAttributes)).promotion.size() > 0
    }

    static String named(String name, Map<String, String> parameters, String children = '') {
        "<condition name=\"$name\">${parameters.collect { k, v -> parameter(k, v) }.join()}$children</condition>"
    }

    @Test
    void promotionXmlBecomesAClassThatCreatesTheModularPromotion() {
        String code = interpreter(PROMOTION).getGroovyCode()
        // The generated class exposes a static field named instance whose createPromotion builds
        // the ModularPromotion.
        ModularPromotion p = new GroovyClassLoader().parseClass(code).getDeclaredField('instance').get(null).createPromotion()
        assertEquals('7', p.nro)
        assertTrue(p.benefits[0] instanceof PercentageDiscountBenefit)
        assertEquals(OrderCriteria.Default, p.benefits[0].benefitItemsOrderCriteria)
        // Item 1 of ITEMS brings 2 units of Lacteos and meets the condition; a single unit does
        // not.
        assertTrue(p.assertCondition(catalog.Ticket.fromXml(ticket())))
        assertFalse(p.assertCondition(catalog.Ticket.fromXml(ticket('<item sequence="1" code="1001" qty="1" unitprice="10" department="10"/>'))))
    }

    @Test
    void badNamesAndUnknownPartsAreRejected() {
        [benefit('Bad-Name', 'B1', 'Todo', ''), benefit('PercentageDiscount', 'B1', 'Nowhere', '')].each { b ->
            shouldFail(InterpreterParsingException) { interpreter(promotion('1', b)).getGroovyCode() }
        }
        shouldFail(InterpreterParsingException) { interpreter(promotion('1', benefit('PercentageDiscount', 'B1', 'Todo', ''), named('Sometimes', [:]))).getGroovyCode() }
        // DayFrequence is refused with a frequency but no value, with a list of values, or with a
        // list of frequencies.
        [[freq: '2'], [value: '1,2', freq: '2'], [value: '2026-12-01', freq: '1,2']].each { Map<String, String> frequency ->
            shouldFail(InterpreterParsingException) { interpreter(promotion('1', benefit('PercentageDiscount', 'B1', 'Todo', ''), named('DayFrequence', frequency))).getGroovyCode() }
        }
        // The evaluation names promotion 99, which is not defined, so loading fails.
        shouldFail(InterpreterParsingException) { InterpreterManager.loadPromotions("<promotions>$PROMOTION<evaluation><Simple promotion=\"99\"/></evaluation></promotions>") }
    }

    @Test
    void compositeConditionsCombineTheirParts() {
        String store = named('Header', [attribute: 'store', value: '1'])
        String many = condition('MoreThan', 'Todo', 'qty', '50')
        // The store header matches store 1 while more than 50 units fails, so And holds only with
        // Not around the quantity test, and Or holds either way.
        assertTrue(applies(named('And', [:], store + named('Not', [:], many))))
        assertFalse(applies(named('And', [:], store + many)))
        assertTrue(applies(named('Or', [:], many + store)))
    }

    @Test
    void dateConditionsFollowTheTicketDate() {
        String december = named('Between', [attribute: 'date', from: '2026-12-01', to: '2026-12-31'])
        assertTrue(applies(december))
        assertFalse(applies(december, 'date="2027-01-02"'))
        // 4 matches the ticket's Thursday; 1 and 2 do not.
        assertTrue(applies(named('WeekDay', [value: '4'])))
        assertFalse(applies(named('WeekDay', [value: '1,2'])))
    }

    static void shouldFail(Class<? extends Throwable> type, Closure code) {
        try {
            code()
            // fail throws an AssertionError that the catch below also receives; the isInstance
            // check then rejects it, so a closure that throws nothing still fails the test.
            fail("sin ${type.simpleName}")
        } catch (Throwable t) {
            assertTrue("${t}", type.isInstance(t))
        }
    }
}
