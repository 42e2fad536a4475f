/*
 * Turns one set of a promotion (<set name type> with parameter children) into the generated
 * methods that select its elements: set<code>(element) tests one element, set<code>(ticket) tells
 * whether any element matches, setAll<code>(ticket) lists them and all<code>(ticket) gives them as
 * a ticket (null when none). Parameters are and-ed; a value may be a comma separated list.
 * Items marked not discountable never belong to a set.
 */
package engine.interpreter

import catalog.Ticket

import exceptions.InterpreterParsingException

import groovy.util.slurpersupport.NodeChild

import helpers.StringCodeHelper

class ElementSetInterpreter {
    String name
    String code
    String elementType
    Boolean isBenefitAppliedElement = false
    boolean union
    Map<String, String> parameters = [:]

    ElementSetInterpreter(NodeChild set) {
        name = StringCodeHelper.getSetEscapedValue(set.@name.toString())
        elementType = set.@type.toString() ?: 'item'
        if (!Ticket.ELEMENT_CLASSES.containsKey(elementType)) throw new InterpreterParsingException("Tipo de conjunto no valido: ${elementType}")
        union = set.@union.toString().toBoolean()
        set.parameter.each { p -> parameters[p.@key.toString()] = p.@value.toString() }
    }

    Boolean getIsUnionBenefitAppliedElement() {
        isBenefitAppliedElement && union
    }

    String getSetCode() {
        String cls = elementType.capitalize()
        List<String> tests = parameters.collect { k, v ->
            "SetsStorage.contains(${StringCodeHelper.stringForm(v)}, e.getValue(${StringCodeHelper.stringForm(k)}))".toString()
        }
        if (elementType == 'item') tests.add(0, "e.discountable != 'false'")
        """
    boolean set${code}(${cls} e) {
        return ${tests ? tests.join(' && ') : 'true'}
    }

    boolean set${code}(Ticket ticket) {
        return !setAll${code}(ticket).isEmpty()
    }

    Collection<${cls}> setAll${code}(Ticket ticket) {
        return ticket.${elementType}s.values().findAll { ${cls} e -> set${code}(e) }
    }

    Ticket all${code}(Ticket ticket) {
        Collection<${cls}> elements = setAll${code}(ticket)
        if (elements.isEmpty()) return null
        Ticket res = new Ticket()
        res.putAll${cls}s(elements)
        return res
    }
"""
    }

    /** The benefited items, for payment conditions; only a benefited item set gives it. */
    String getItemCondition() {
        isBenefitAppliedElement && elementType == 'item' ? """
    Collection<Item> getAllBenefitedItems(Ticket ticket) {
        return setAll${code}(ticket)
    }
""" : null
    }
}
