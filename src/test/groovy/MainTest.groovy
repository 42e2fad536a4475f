/*
 * Runs the sales operation end to end on the promotions.xml and ticket.xml test resources, read
 * from the classpath as UTF-8.
 */
import org.junit.Test

import static org.junit.Assert.*

class MainTest {
    static String resource(String name) { MainTest.getResource("/$name").getText('UTF-8') }

    @Test
    void salesGivesDiscountAndPointsOfTheSamplePromotions() {
        def reply = new XmlSlurper().parseText(Main.run('sales', resource('promotions.xml'), resource('ticket.xml')))
        assertEquals('0', reply.@ack.toString())
        // Promotion 1 gives 2 off and promotion 2's points sum to 50, as fixed by those resources.
        assertEquals(2.0d, reply.promotion.find { it.@nro == '1' }.benefit.@value.toDouble(), 0.001d)
        assertEquals(50d, reply.promotion.find { it.@nro == '2' }.benefit*.@points*.toDouble().sum(), 0.01d)
    }

    @Test
    void emptyTicketAnswersWithoutPromotions() {
        def reply = new XmlSlurper().parseText(Main.run('sales', resource('promotions.xml'), '<ticket key="T-2"/>'))
        // A ticket with no items answers a promotions count of 0.
        assertEquals('0', reply.@promotions.toString())
    }
}
