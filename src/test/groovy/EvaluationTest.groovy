/*
 * Checks the evaluation elements that choose among promotions, by adding an evaluation tree after
 * PROMOTIONS and reading which promotion numbers the sales reply lists, in reply order.
 */
import org.junit.Test

import static EngineTestSupport.*
import static org.junit.Assert.*

class EvaluationTest {
    // On the default ticket promotion 1 gives 2 (10% of item 1's 20), 2 gives 22.5, 3 gives 100
    // points and 4 gives 10 points; 5 never applies, as the ticket holds 3 units, not over 50.
    static final String PROMOTIONS = [promotion('1', benefit('PercentageDiscount', 'B1', 'Lacteos', parameter('value', '10'))),
            promotion('2', benefit('PercentageDiscount', 'B2', 'Todo', parameter('value', '50'))),
            promotion('3', benefit('Loyalty', 'B3', 'Todo', parameter('value', '100'))),
            promotion('4', benefit('Loyalty', 'B4', 'Lacteos', parameter('value', '10'))),
            promotion('5', benefit('PercentageDiscount', 'B5', 'Todo', parameter('value', '5')), condition('MoreThan', 'Todo', 'qty', '50'))].join()

    static String simple(String... nros) { nros.collect { "<Simple promotion=\"$it\"/>" }.join() }

    /** Applied promotion number -> item sequence -> discount, as the sales operation answers. */
    static Map<String, Map<Integer, Double>> sales(String evaluation) {
        // collectEntries keeps the reply's order, which the assertions compare as a list.
        run('sales', PROMOTIONS + "<evaluation>$evaluation</evaluation>", ticket()).promotion.collectEntries { p ->
            [(p.@nro.toString()): p.benefit.collectEntries { [(it.@seq.toInteger()): it.@value.toDouble()] }]
        }
    }

    @Test
    void allAppliesEveryPromotionAndConsumeTakesTheItemsAway() {
        assertEquals(['2', '1'], sales("<All>${simple('2', '1')}</All>").keySet() as List)
        // Under Consume promotion 2 takes every item first, so promotion 1 finds none left.
        assertEquals(['2'], sales("<Consume>${simple('2', '1')}</Consume>").keySet() as List)
    }

    @Test
    void excludeStopsAtTheFirstPromotionThatApplies() {
        assertEquals(['1'], sales("<Exclude>${simple('1', '2')}</Exclude>").keySet() as List)
        // Promotion 5 fails its condition, so Exclude moves on to 2.
        assertEquals(['2'], sales("<Exclude>${simple('5', '2')}</Exclude>").keySet() as List)
    }

    @Test
    void maxAndMinKeepTheBestOrLeastPromotion() {
        // 22.5 beats 2 as a discount, and below 100 points beat 10.
        assertEquals(['2'], sales("<MaxDiscount>${simple('1', '2')}</MaxDiscount>").keySet() as List)
        assertEquals(['1'], sales("<MinDiscount>${simple('1', '2')}</MinDiscount>").keySet() as List)
        assertEquals(['3'], sales("<MaxPoints>${simple('3', '4')}</MaxPoints>").keySet() as List)
        assertEquals(['4'], sales("<MinPoints>${simple('3', '4')}</MinPoints>").keySet() as List)
    }

    @Test
    void optionAnswersTheAlternativeWithTheLargestDiscount() {
        assertEquals(['2'], sales("<Option>${simple('1', '2')}</Option>").keySet() as List)
    }

    @Test
    void conditionAppliedEvaluatesOnlyTheItemsOfTheFirstPromotions() {
        String evaluation = "<All>${simple('1')}<EvaluateConditionApplied>${simple('1', '2')}</EvaluateConditionApplied></All>"
        // Promotion 2 sees only item 1, the one promotion 1 applied to, so its 50% is 10 on
        // sequence 1 alone.
        assertEquals([1: 10d], sales(evaluation)['2'])
    }

    @Test
    void salesSuggestsOnlyPromotionsMarkedToSuggestThatDidNotApply() {
        // The first part holds through item 1 but the ticket's 3 units miss the second, so
        // promotions 8 and 9 both fail.
        String half = "<condition name=\"And\">${condition('MoreThan', 'Lacteos', 'qty', '0')}${condition('MoreThan', 'Todo', 'qty', '50')}</condition>"
        String suggesting = 'className="Modular" suggest="yes" descriptor="Lleve 50"'
        String promotions = promotion('8', benefit('PercentageDiscount', 'B8', 'Todo', parameter('value', '5')), half).replace('className="Modular"', suggesting) +
                promotion('9', benefit('PercentageDiscount', 'B9', 'Todo', parameter('value', '5')), half) +
                promotion('10', benefit('PercentageDiscount', 'B10', 'Todo', parameter('value', '5'))).replace('className="Modular"', suggesting)
        def reply = run('sales', promotions, ticket())
        // Promotion 10 is marked to suggest but applied and 9 failed without the mark, so only 8
        // is suggested, with its descriptor and item 1 as participant.
        assertEquals(['10'], reply.promotion*.@nro*.toString())
        assertEquals(['8'], reply.suggestion*.@nro*.toString())
        assertEquals('Lleve 50', reply.suggestion.@descriptor.toString())
        assertEquals(['1'], reply.suggestion.participant*.@seq*.toString())
    }

    @Test
    void conditionParticipantsAreWrittenWhenThePromotionOrTheTicketAsksForThem() {
        String promo = promotion('1', benefit('PercentageDiscount', 'B1', 'Todo', parameter('value', '10')), condition('MoreThan', 'Lacteos', 'qty', '1'))
        // Item 1 with 2 units meets the condition, yet participants appear only when the ticket
        // sets forceParticipants or the promotion sets reportParticipants.
        assertEquals(0, run('sales', promo, ticket()).promotion.participant.size())
        def forced = run('sales', promo, ticket(ITEMS, 'forceParticipants="true"'))
        assertEquals([['1', '2.0']], forced.promotion.participant.collect { [it.@seq.toString(), it.@qty.toString()] })
        def reported = run('sales', promo.replace('className="Modular"', 'className="Modular" reportParticipants="true"'), ticket())
        assertEquals(['1'], reported.promotion.participant*.@seq*.toString())
    }
}
