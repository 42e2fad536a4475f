import org.junit.Test

import static EngineTestSupport.*
import static org.junit.Assert.*

class EvaluationTest {
    static final String PROMOTIONS = [promotion('1', benefit('PercentageDiscount', 'B1', 'Lacteos', parameter('value', '10'))),
            promotion('2', benefit('PercentageDiscount', 'B2', 'Todo', parameter('value', '50'))),
            promotion('3', benefit('Loyalty', 'B3', 'Todo', parameter('value', '100'))),
            promotion('4', benefit('Loyalty', 'B4', 'Lacteos', parameter('value', '10'))),
            promotion('5', benefit('PercentageDiscount', 'B5', 'Todo', parameter('value', '5')), condition('MoreThan', 'Todo', 'qty', '50'))].join()

    static String simple(String... nros) { nros.collect { "<Simple promotion=\"$it\"/>" }.join() }

    /** Applied promotion number -> item sequence -> discount, as the sales operation answers. */
    static Map<String, Map<Integer, Double>> sales(String evaluation) {
        run('sales', PROMOTIONS + "<evaluation>$evaluation</evaluation>", ticket()).promotion.collectEntries { p ->
            [(p.@nro.toString()): p.benefit.collectEntries { [(it.@seq.toInteger()): it.@value.toDouble()] }]
        }
    }

    @Test
    void allAppliesEveryPromotionAndConsumeTakesTheItemsAway() {
        assertEquals(['2', '1'], sales("<All>${simple('2', '1')}</All>").keySet() as List)
        assertEquals(['2'], sales("<Consume>${simple('2', '1')}</Consume>").keySet() as List)
    }

    @Test
    void excludeStopsAtTheFirstPromotionThatApplies() {
        assertEquals(['1'], sales("<Exclude>${simple('1', '2')}</Exclude>").keySet() as List)
        assertEquals(['2'], sales("<Exclude>${simple('5', '2')}</Exclude>").keySet() as List)
    }

    @Test
    void maxAndMinKeepTheBestOrLeastPromotion() {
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
        assertEquals([1: 10d], sales(evaluation)['2'])
    }
}
