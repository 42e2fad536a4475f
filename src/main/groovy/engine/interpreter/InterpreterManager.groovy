/*
 * Builds the interpreters of a promotions XML (<promotions> with <promotion> children and an
 * optional <evaluation> function tree), compiles the Groovy source they give at run time and
 * loads the promotions and the evaluation into CacheDataManager.
 */
package engine.interpreter

import cache.CacheDataManager

import engine.evaluation.*
import engine.promotion.PromotionBase

import exceptions.InterpreterParsingException

import groovy.util.slurpersupport.GPathResult
import groovy.util.slurpersupport.NodeChild
import groovy.util.XmlSlurper

class InterpreterManager {
    /**
     * Keys are the XML element names of the evaluation tree; buildFunction creates each listed
     * class through a constructor taking one FunctionBase[] argument, so every class added here
     * needs one. Simple is not listed because it is built from a promotion number instead.
     */
    static final Map<String, Class<? extends FunctionBase>> FUNCTIONS = [All: All, Exclude: Exclude, Option: Option, Consume: Consume,
            MaxDiscount: MaxDiscount, MinDiscount: MinDiscount, MaxPoints: MaxPoints, MinPoints: MinPoints,
            EvaluateConditionApplied: EvaluateConditionApplied]

    /**
     * Thin factory that hands the promotion node, its kind and the element-set interpreters
     * straight to the ConditionInterpreter constructor.
     */
    static ConditionInterpreter newConditionInterpreter(NodeChild promoNode, PromotionClassEnum promoClass,
                                                        Map<String, ElementSetInterpreter> elementSetInterpreters) {
        new ConditionInterpreter(promoNode, promoClass, elementSetInterpreters)
    }

    static ElementSetInterpreter newElementSetInterpreter(NodeChild set) {
        new ElementSetInterpreter(set)
    }

    /** Source of the class that declares and creates every promotion of the file. */
    static String containerCode(List<PromotionInterpreter> interpreters) {
        """package maps

import engine.promotion.*

class PromotionsMap {
    List<PromotionBase> promotions = []
    ${interpreters.collect { it.declarationString() }.join('\n    ')}
    PromotionsMap() {
${interpreters.collect { it.initializationString() }.join('')}    }
}
"""
    }

    static List<PromotionBase> loadPromotions(String xml) {
        GPathResult root = new XmlSlurper().parseText(xml)
        List<PromotionInterpreter> interpreters = root.promotion.collect { new PromotionInterpreter(it as NodeChild) }
        // A child of this class's loader, so generated source can resolve the engine classes such
        // as PromotionBase.
        GroovyClassLoader loader = new GroovyClassLoader(InterpreterManager.classLoader)
        // Only interpreters that are not hardcoded give source to compile; their classes are
        // parsed into the same loader before the container below, whose source refers to them.
        interpreters.findAll { !it.hardcoded }.each { loader.parseClass(it.getGroovyCode()) }
        // The container's no-argument constructor fills its promotions list, and that list is what
        // the cache receives.
        List<PromotionBase> promotions = loader.parseClass(containerCode(interpreters)).getDeclaredConstructor().newInstance().promotions
        CacheDataManager.promotions = promotions
        // Only the first child of <evaluation> is the root function; with no <evaluation> the
        // cache holds null, and OperationSales then evaluates all promotions one after the other.
        CacheDataManager.evaluation = root.evaluation.size() ? buildFunction(root.evaluation.'*'[0] as NodeChild, promotions) : null
        promotions
    }

    /** <Simple promotion="nro"/> or a function name with its children. */
    static FunctionBase buildFunction(NodeChild node, List<PromotionBase> promotions) {
        if (node.name() == 'Simple') {
            // The first promotion whose nro equals the attribute text wins; an unmatched number
            // stops the whole load with InterpreterParsingException.
            PromotionBase p = promotions.find { it.nro == node.@promotion.toString() }
            if (p == null) throw new InterpreterParsingException("Promocion desconocida: ${node.@promotion}")
            return new Simple(p)
        }
        Class<? extends FunctionBase> cls = FUNCTIONS[node.name()]
        if (cls == null) throw new InterpreterParsingException("Funcion desconocida: ${node.name()}")
        // Recursion runs depth first, so <MaxDiscount><Simple promotion="1"/><Simple
        // promotion="2"/></MaxDiscount> becomes MaxDiscount built from [Simple(promotion 1),
        // Simple(promotion 2)].
        FunctionBase[] children = node.children().collect { buildFunction(it as NodeChild, promotions) } as FunctionBase[]
        // The children array is wrapped in an Object[] so newInstance passes it as the
        // constructor's one argument instead of spreading it into separate arguments.
        cls.getDeclaredConstructor(FunctionBase[]).newInstance([children] as Object[])
    }
}
