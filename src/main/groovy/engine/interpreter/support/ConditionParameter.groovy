/*
 * The parameters of one condition node (parameter children with key and value), checked before
 * they are pasted into generated source: names must be identifiers, numbers numbers, and quoted
 * values must hold no quote.
 */
package engine.interpreter.support

import exceptions.InterpreterParsingException

import groovy.util.slurpersupport.NodeChild

import java.time.LocalDate

import helpers.StringCodeHelper

abstract class ConditionParameterBase {
    protected Map<String, String> params = [:]

    ConditionParameterBase(NodeChild condition) {
        condition.children().findAll { it.name() == 'parameter' }.each {
            Map a = ((NodeChild) it).attributes()
            params[a['key'].toString()] = a['value']?.toString()
        }
    }

    protected String name(String key) {
        String v = params[key]
        if (!v || !(v ==~ /[A-Za-z_][A-Za-z0-9_]*/)) throw new InterpreterParsingException("Parametro ${key} no valido: ${v}")
        v
    }

    protected String number(String key) {
        String v = params[key]
        if (!v?.isBigDecimal()) throw new InterpreterParsingException("Parametro ${key} no numerico: ${v}")
        v
    }

    protected String integers(String key) {
        matching(key, /\d+(\s*,\s*\d+)*/)
    }

    protected String matching(String key, String pattern) {
        String v = params[key]
        if (!(v ==~ pattern)) throw new InterpreterParsingException("Parametro ${key} no valido: ${v}")
        v
    }

    protected String date(String key) {
        String v = params[key]
        try { LocalDate.parse(v) } catch (Exception ignored) { throw new InterpreterParsingException("Parametro ${key} no es fecha: ${v}") }
        v
    }

    protected String quoted(String key) {
        String v = params[key]
        if (v == null || v.contains("'") || v.contains('\\')) throw new InterpreterParsingException("Parametro ${key} no valido: ${v}")
        v
    }
}

/** use-set, attribute and value of an amount or quantity comparison. */
class ConditionParameter extends ConditionParameterBase {
    String useSet, attribute, value

    ConditionParameter(NodeChild condition) {
        super(condition)
        useSet = StringCodeHelper.getSetEscapedValue(params['use-set'])
        attribute = name('attribute')
        value = number('value')
    }
}

/** attribute (date or time), from and to. */
class ConditionBetweenParameter extends ConditionParameterBase {
    String attribute, valueFrom, valueTo

    ConditionBetweenParameter(NodeChild condition) {
        super(condition)
        attribute = name('attribute')
        valueFrom = quoted('from')
        valueTo = quoted('to')
    }
}

/** attribute (date or time) and value. */
class ConditionAfterBefore extends ConditionParameterBase {
    String attribute, value

    ConditionAfterBefore(NodeChild condition) {
        super(condition)
        attribute = name('attribute')
        value = quoted('value')
    }
}

/** start date (value, yyyy-MM-dd) and frequency (one whole number). */
class ConditionFrecuencyParameter extends ConditionParameterBase {
    String value, freq

    ConditionFrecuencyParameter(NodeChild condition) {
        super(condition)
        value = date('value')
        freq = matching('freq', /[1-9]\d*/)
    }
}

/** week days 1 (Monday) to 7, comma separated. */
class ConditionWeekDayParameter extends ConditionParameterBase {
    String value

    ConditionWeekDayParameter(NodeChild condition) {
        super(condition)
        value = integers('value')
    }
}

/** ticket header attribute and value (a comma separated list for membership). */
class ConditionHeaderParameter extends ConditionParameterBase {
    String attribute, value

    ConditionHeaderParameter(NodeChild condition) {
        super(condition)
        attribute = name('attribute')
        value = params['value']
    }
}

/** ticket header attribute and its inclusive bounds. */
class ConditionHeaderBetweenParameter extends ConditionParameterBase {
    String attribute, value1, value2

    ConditionHeaderBetweenParameter(NodeChild condition) {
        super(condition)
        attribute = name('attribute')
        value1 = params['from']
        value2 = params['to']
    }
}
