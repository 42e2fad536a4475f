/*
 * Builds promotion and ticket XML by plain string interpolation, so values must not contain quotes
 * or angle brackets, and every test goes through Main.run with the whole engine.
 */
import groovy.util.slurpersupport.GPathResult

/** Builds promotions and tickets as XML and reads the replies of the operations. */
class EngineTestSupport {
    /**
     * Item 1 totals 20 in department 10 and item 2 totals 25 in department 20, so the ticket
     * totals 45 over 3 units.
     */
    static final String ITEMS = '''<item sequence="1" code="1001" qty="2" unitprice="10" department="10"/>
        <item sequence="2" code="1002" qty="1" unitprice="25" department="20"/>'''
    static final String SETS = '''<sets><set name="Lacteos" type="item"><parameter key="department" value="10"/></set>
        <set name="Todo" type="item"/></sets>'''

    /**
     * Key T-9 and store 1 make the console reference 1_T-9; attributes is spliced into the opening
     * tag as given.
     */
    static String ticket(String elements = ITEMS, String attributes = '') { "<ticket key=\"T-9\" store=\"1\" $attributes>$elements</ticket>" }

    static String condition(String name, String set, String attribute, String value) {
        "<condition name=\"$name\"><parameter key=\"use-set\" value=\"$set\"/><parameter key=\"attribute\" value=\"$attribute\"/><parameter key=\"value\" value=\"$value\"/></condition>"
    }

    static String benefit(String instance, String nro, String set, String parameters, String inner = '') {
        "<benefit instance=\"$instance\" nro=\"$nro\">$parameters<applied-elements><use-set name=\"$set\"/></applied-elements>$inner</benefit>"
    }

    static String parameter(String key, String value) { "<parameter key=\"$key\" value=\"$value\"/>" }

    /** A Modular promotion over SETS whose condition is always met unless another is given. */
    static String promotion(String nro, String benefits, String cond = condition('MoreThan', 'Todo', 'qty', '0'), String extra = '') {
        "<promotion nro=\"$nro\" name=\"Promo $nro\" className=\"Modular\">$SETS$cond$extra<benefits>$benefits</benefits></promotion>"
    }

    static GPathResult run(String operation, String promotions, String ticket) {
        new XmlSlurper().parseText(Main.run(operation, "<promotions>$promotions</promotions>", ticket))
    }

    static double sum(GPathResult reply, String nro, String attribute) {
        // Sums the attribute over the benefit elements of every promotion with that number,
        // starting at 0d, so a promotion that did not apply reads as 0.
        reply.promotion.findAll { it.@nro == nro }.benefit.collect { it["@$attribute"].toDouble() }.sum(0d) as double
    }
}
