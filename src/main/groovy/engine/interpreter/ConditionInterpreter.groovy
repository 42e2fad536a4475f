/*
 * Turns a promotion's XML condition and combo nodes into Groovy source text, which is spliced into
 * a generated promotion class. getCode is the entry point. It emits assertCondition first, then
 * either the combo machinery (equivalence helpers, comboTickets and a combo elementsOfCondition)
 * or a plain elementsOfCondition, and finally calculateTotalPaymentAmount and
 * headerConditionApply. Condition trees are walked recursively by three parallel dispatchers: one
 * renders boolean expressions, one renders ticket-of-matching-elements expressions, and one
 * renders header-only gates. Rendering the boolean form of a payment condition fills
 * paymentSumCode and xpriceSumCode, which later emitted pieces read, so the call order inside
 * getCode matters.
 */
package engine.interpreter

import engine.interpreter.support.ConditionAfterBefore
import engine.interpreter.support.ConditionBetweenParameter
import engine.interpreter.support.ConditionFrecuencyParameter
import engine.interpreter.support.ConditionHeaderBetweenParameter
import engine.interpreter.support.ConditionHeaderParameter
import engine.interpreter.support.ConditionParameter
import engine.interpreter.support.ConditionWeekDayParameter

import exceptions.InterpreterParsingException

import groovy.transform.CompileStatic
import groovy.util.logging.Log
import groovy.util.slurpersupport.NodeChild
import groovy.util.slurpersupport.NodeChildren

import helpers.ExceptionHelper
import helpers.StringCodeHelper
import helpers.classHelpers.ClassHelper

/**
 * Rendering mutates the payment fields and hasBaseAmountOrQtyAsSimpleCondition, so those fields
 * only carry values after getCode or getConditionBooleanCode has walked the condition tree.
 */
@Log
@CompileStatic
class ConditionInterpreter {
    /**
     * Holds the first condition child of the promotion node, or null when there is none. A null
     * value makes the header gate render as "true" and drops the condition from assertCondition.
     */
    NodeChild conditionNode
    /**
     * Holds the first combo child, or null. A non-null value switches getCode to the combo path
     * and makes getConditionBooleanCode append the combo test.
     */
    NodeChild comboNode
    PromotionClassEnum promotionClass
    Map<String, ElementSetInterpreter> elementSetInterpreters
    /**
     * True only when the promotion's condition attribute passes Groovy's String.toBoolean. An
     * absent attribute reads as an empty string and so gives false.
     */
    Boolean reportParticipants
    /**
     * Holds the emitted expression that sums xprice over the benefited items. It is set only while
     * a PaymentTotalBenefitedItems condition is rendered in boolean form, and otherwise stays
     * null.
     */
    String xpriceSumCode = null
    /**
     * Holds the emitted expression that sums the payment condition's attribute over its set. It
     * has the same lifecycle as xpriceSumCode, and suggestion code is emitted only when both are
     * set.
     */
    String paymentSumCode = null
    /**
     * Set to true by getConditionGroupCode each time an amount or quantity comparison is rendered
     * in boolean form. It is never reset.
     */
    boolean hasBaseAmountOrQtyAsSimpleCondition = false

    /**
     * These order snippets are appended to a collection of items and sort by unitprice, descending
     * or ascending. The One… variants sort exactly like the …First variants; their difference is
     * handled in getComboBuildSubTickets, which takes a single first element apart.
     */
    static final Map<String, String> comboOrderToCode = [
            'MoreExpensiveFirst': '.sort{entry1, entry2->entry2.unitprice <=> entry1.unitprice}',
            'LessExpensiveFirst': '.sort{it.unitprice}',
            'OneMoreExpensive': '.sort{entry1, entry2->entry2.unitprice <=> entry1.unitprice}',
            'OneLessExpensive': '.sort{it.unitprice}',
    ]
    /**
     * This is the variant for a Map produced by groupBy. Entries are ordered by the unitprice of
     * the first item in each entry's list, using null-safe calls so that a null map passes
     * through.
     */
    static final Map<String, String> comboItemOrderConditionMap = [
            'MoreExpensiveFirst': '?.sort{ entry1,  entry2->(entry2?.value as List<Item>)?.unitprice?.first() <=> (entry1?.value as List<Item>)?.unitprice?.first()}',
            'LessExpensiveFirst': '?.sort{(it?.value as List<Item>)?.unitprice?.first()}',
            'OneMoreExpensive': '?.sort{ entry1,  entry2->(entry2?.value as List<Item>)?.unitprice?.first() <=> (entry1?.value as List<Item>)?.unitprice?.first()}',
            'OneLessExpensive': '?.sort{(it?.value as List<Item>)?.unitprice?.first()}',
    ]

    /**
     * Only the first condition child and the first combo child are kept; any further siblings are
     * ignored.
     */
    ConditionInterpreter(NodeChild promoNode, PromotionClassEnum promotionClass, Map<String, ElementSetInterpreter> elementSetInterpreters) {
        this.conditionNode = (((NodeChildren) promoNode["condition"]).size() > 0) ? ((NodeChildren) (promoNode["condition"])).first() as NodeChild : null
        this.comboNode = (((NodeChildren) promoNode["combo"]).size() > 0) ? ((NodeChildren) (promoNode["combo"])).first() as NodeChild : null
        this.promotionClass = promotionClass
        this.elementSetInterpreters = elementSetInterpreters
        reportParticipants = promoNode["@condition"].toString().toBoolean()
    }

    /**
     * Pieces are concatenated into one source string. Any exception is logged with its stack trace
     * and rethrown unchanged, so callers still see the original failure.
     */
    String getCode() {
        try {
            // assertConditionCode must run first. Rendering the condition tree there fills
            // paymentSumCode and xpriceSumCode, which the suggestion and total payment pieces
            // appended later in this method read.
            String result = assertConditionCode(), onlyComboCondition = "", checkConditionAssertAfterTicketBuild = ""
            // For a modular combo promotion, the combo loop is guarded by assertComboCondition
            // alone. The non-combo closure returns the condition's own matched elements; in every
            // other case it returns an empty Ticket.
            if (isComboCondition()) {
                result += assertComboConditionCode()
                result += elementsOfConditionNotInComboCode(getConditionTicket(this.conditionNode))
                onlyComboCondition = "Combo"
            } else result += elementsOfConditionNotInComboCode("new Ticket()")
            // For the condition-x-combo class with both nodes, each built sub-ticket must also
            // pass assertCondition on its own contents before it counts.
            if (this.promotionClass == PromotionClassEnum.CONDITION_X_COMBO_PROMOTION_CLASS && this.conditionNode != null && this.comboNode != null)
                checkConditionAssertAfterTicketBuild = " && assertCondition(cloneTicket)"
            if (this.comboNode) {
                // The list is shared across components, so a set referenced by several components
                // gets its check and build functions emitted once. Repeats contribute empty
                // strings to the join.
                List<String> codes = []
                result += this.comboNode["combo-component"].collect { NodeChild component ->
                    ElementSetInterpreter esi = this.elementSetInterpreters.get(StringCodeHelper.getSetEscapedValue(component["@use-set"].toString()))
                    getEquivalenceInequivalenceFunctions(esi, component, codes)
                }.join(' \n ')
                // The two flag strings computed above are passed on. "Combo" selects
                // assertComboCondition as the loop guard, and an empty string selects
                // assertCondition.
                result += comboTicketsCode(onlyComboCondition, checkConditionAssertAfterTicketBuild) + suggestionsForCombo()
            } else {
                result += elementsOfConditionCode()
                result += descriptorForSuggestionCode()
            }
            // This is always emitted. Without a payment condition the field is null, and the
            // interpolated body becomes a return of null.
            result += totalPaymentAmountClosureCode()
            result += headerConditionApply()
            result
        } catch (Exception ex) {
            log.severe("ConditionInterpreter.getCode: " + ExceptionHelper.stacktrace(ex))
            throw ex
        }
    }

    /**
     * Wraps the given expression in a closure field taking a ticket and a forSuggestion flag that
     * defaults to false. The caller chooses whether it yields matched elements or an empty Ticket.
     */
    String elementsOfConditionNotInComboCode(String innerCode) {
        """
    final Closure<Ticket> elementsOfConditionNotInCombo = {Ticket ticket, boolean forSuggestion=false ->
        $innerCode
    }
    """
    }

    /**
     * Only the modular class with both a condition and a combo counts. The condition-x-combo class
     * with both nodes is handled separately through the extra assertCondition check.
     */
    protected boolean isComboCondition() {
        return this.conditionNode != null && this.comboNode != null && this.promotionClass == PromotionClassEnum.MODULAR_PROMOTION_CLASS
    }

    /**
     * Emits the combo form of elementsOfCondition. It applies the header gate, then the
     * condition's boolean test (or true when there is no condition node), then copies every
     * component's set into the result.
     */
    String suggestionsForCombo() {
        String puttingAllInTicket = this.comboNode["combo-component"].collect { NodeChild component ->
            String setName = StringCodeHelper.getSetEscapedValue(component["@use-set"].toString())
            ElementSetInterpreter esi = this.elementSetInterpreters[setName]
            // Example: for a component whose set code is A and whose element type is item, the
            // line becomes res.putAllItems( setAllA(ticket)). Nothing is deduplicated here, so a
            // set used by two components is put twice.
            String suffix = esi.elementType.capitalize() + "s", setCode = esi.getCode()
            return """res.putAll$suffix( setAll$setCode(ticket))"""
        }.join('\n')

        """
    Ticket elementsOfCondition(Ticket ticket, boolean forSuggestion=false, Suggestion suggestion=null) {
        Ticket res = new Ticket()
        boolean applyHeaders = ${getConditionTicketHeader(this.conditionNode)}
        if (applyHeaders){ 
            boolean hasToFindComponents = ${conditionNode?.toString() ? getConditionBooleanCode(this.conditionNode) : 'true'}
            if (hasToFindComponents) {
                $puttingAllInTicket
            }
        }
        return res
    }

    """
    }

    /**
     * Emits the check and build function pair for one component's set, chosen by which equivalence
     * attributes are present. The min value gets a 'd' suffix, so "3" becomes the double literal
     * 3d.
     */
    String getEquivalenceInequivalenceFunctions(ElementSetInterpreter elementSetInterpreter, NodeChild component, List<String> codes) {
        String elementCode = elementSetInterpreter.getCode()
        // When the set code was already handled through the shared codes list, an empty string is
        // returned so the functions are not declared twice.
        if (codes.contains(elementCode)) return ''
        codes.add(elementCode)
        String elementClass = elementSetInterpreter.elementType.capitalize(), elementClassVar = elementSetInterpreter.elementType,
               setElementList="set${elementCode}List", attribute = component['@attribute']?.toString(),
               equivAttr = component["@equivalence-attribute"].toString(), inequivAttr = component["@inequivalence-attribute"].toString(),
               comboOrder = getComboOrder(component, elementSetInterpreter), comboMapOrder = getComboOrderForMapEntry(component, elementSetInterpreter),
               min = component["@min"].toString() + 'd'
        // Both attributes produce the combined pair, a single attribute produces its own pair, and
        // neither produces nothing; this matches functionSubNameForEquivalences.
        if (equivAttr != "" && inequivAttr != "") {
            return getEquivInequivCode(elementCode, equivAttr, elementClass, elementClassVar, attribute, min, inequivAttr, setElementList, comboOrder)
        } else if (equivAttr != "") {
            return getEquivCode(elementCode, equivAttr, elementClass, elementClassVar, attribute, min, setElementList, comboOrder, comboMapOrder)
        } else if (inequivAttr != "") {
            return getInequivCode(elementCode, inequivAttr, min, elementClass, setElementList, comboOrder)
        } else {
            return ''
        }
    }

    /**
     * The check passes when the set holds at least min distinct values of the inequivalence
     * attribute. The build keeps one element per distinct value, the first after comboOrder
     * sorting. Example: colours red, red, blue with min 2 give two groups, so the check passes and
     * the build returns one red and one blue element.
     */
    protected GString getInequivCode(String elementCode, String inequivAttr, String min, String elementClass, String setElementList, String comboOrder) {
        """
    boolean checkInequivalence$elementCode(Ticket ticket) {
        return setAll$elementCode(ticket).groupBy {it.$inequivAttr}.size() >= $min
    }

    Collection<$elementClass> buildInequivalence$elementCode(Ticket ticket) {
        List<$elementClass> $setElementList = []
        setAll$elementCode(ticket).groupBy {it.$inequivAttr}.each{k,v->
            $setElementList << v$comboOrder .first()
        }
        return $setElementList
    }
    """
    }

    /**
     * Elements are grouped by equivAttr and each group's attribute is summed. The check passes if
     * any group's sum reaches min. The build walks groups in comboMapOrder and keeps the first
     * group reaching min, sorted by comboOrder; findIt stops later groups from replacing it.
     * Example: brand X sums 1 and brand Y sums 3 with min 2, so Y's elements are kept.
     */
    protected GString getEquivCode(String elementCode, String equivAttr, String elementClass, String elementClassVar, String attribute, String min, String setElementList, String comboOrder, String comboMapOrder) {
        """
    boolean checkEquivalence$elementCode(Ticket ticket) {
        return setAll$elementCode(ticket).groupBy { it.$equivAttr }.collectEntries {
            k,v->[k,v.sum(0d){$elementClass $elementClassVar-> $elementClassVar.$attribute}]
        }.values().any{((Double)it).compareTo($min)>=0}
    }
  
    Collection<$elementClass> buildEquivalence$elementCode(Ticket ticket) {
        List<$elementClass> $setElementList = [] 
        boolean findIt= false
        setAll$elementCode(ticket)?.groupBy{ it.$equivAttr}$comboMapOrder ?.each{ k,v->
            if(!findIt &&((Double)v.sum(0d){$elementClass $elementClassVar -> $elementClassVar.$attribute}) >= $min){
                $setElementList = v$comboOrder
                findIt =true
            }
        } 
        return $setElementList
    }
    """
    }

    /**
     * The check needs a group whose sum reaches min that also holds at least min distinct
     * inequivalence values. The build adds, for every group reaching min, the first element after
     * comboOrder for each inequivalence value. A return inside each only ends that closure call,
     * so all qualifying groups contribute.
     */
    protected GString getEquivInequivCode(String elementCode, String equivAttr, String elementClass,
                                                                                      String elementClassVar, String attribute, String min, String inequivAttr,
                                                                                      String setElementList, String comboOrder) {
        """
    boolean checkEquivalenceInequivalence$elementCode(Ticket ticket) {
        boolean hasEquivalence = setAll$elementCode(ticket).groupBy {
            it.$equivAttr
        }.collectEntries { k,v->
            [ k, v.sum(0d){
                $elementClass $elementClassVar->$elementClassVar.$attribute
            }]
        }.values().any{((Double)it).compareTo($min)>=0d}
        boolean hasInequivalence = false
        if(hasEquivalence){
            setAll$elementCode(ticket).groupBy {it.$equivAttr}.each { k,v->
                if(((Double)v.sum(0d){$elementClass $elementClassVar-> $elementClassVar.$attribute}) >= $min){
                    if(v.groupBy {it.$inequivAttr}.size() >= $min){
                        hasInequivalence = true
                        return hasInequivalence
                    }
                }
            }
        }
        return hasInequivalence
    }
    Collection<$elementClass> buildEquivalenceInequivalence$elementCode(Ticket ticket) {
        List<$elementClass> $setElementList = []
        setAll$elementCode(ticket).groupBy{it.${equivAttr}}.each{k,v->
            if(((Double)v.sum(0d){$elementClass $elementClassVar->$elementClassVar.$attribute}) >= $min){
                v.groupBy {it.$inequivAttr}.each{ki,vi->
                    $setElementList << vi$comboOrder .first()
                }
                return $setElementList
            }
        }
        return $setElementList
    }
    """
    }

    /**
     * Example: a limit attribute of "2" makes the loop return as soon as two sub-tickets are
     * collected. An empty attribute emits nothing, so the loop runs until its guard fails.
     */
    String getComboLimit() {
        return this.comboNode["@limit"].toString() != '' ?
                """        if(tickets.size() == ${this.comboNode["@limit"].toString()})
            return tickets
        """.toString() : ""
    }

    /**
     * Declares one set…List variable per distinct set code. This happens once before the combo
     * loop, from the loop's working ticket, already sorted by order criteria.
     */
    String getComboCollections() {
        List<String> codes = []
        this.comboNode["combo-component"].collect { NodeChild component ->
            ElementSetInterpreter esi = this.elementSetInterpreters.get(StringCodeHelper.getSetEscapedValue(component["@use-set"].toString()))
            return getCollection(esi, codes, component)
        }.join('\n')
    }

    /**
     * Example: set code A of type item with MoreExpensiveFirst yields Collection<Item> setAList =
     * setAllA(ticket) followed by the descending unitprice sort.
     */
    String getCollection(ElementSetInterpreter esi, List<String> codes, NodeChild component) {
        if (codes.contains(esi.getCode())) return ""
        codes.add(esi.getCode())
        return "Collection<${esi.elementType.capitalize()}> set${esi.getCode()}List = setAll${esi.getCode()}(ticket)${getComboOrder(component, esi)}"
    }

    /**
     * An order is returned only for element type item with a recognised criterion. Anything else,
     * including an absent attribute (read as an empty string), yields "" so the collection keeps
     * setAll's order.
     */
    String getComboOrder(NodeChild comboComponent, ElementSetInterpreter elementSetInterpreter) {
        try {
            String orderCriteria = comboComponent["@order-criteria"]?.toString()
            return elementSetInterpreter.elementType == "item" && ConditionInterpreter.comboOrderToCode.containsKey(orderCriteria) ?
                    ConditionInterpreter.comboOrderToCode[orderCriteria] : ""
        } catch (Exception ex) {
            log.severe("ERROR:getComboOrder: " + ExceptionHelper.stacktrace(ex))
            throw ex
        }
    }

    /**
     * This is the map-entry counterpart of getComboOrder, used only by getEquivCode to order
     * groups before the first qualifying one is picked.
     */
    String getComboOrderForMapEntry(NodeChild comboComponent, ElementSetInterpreter elementSetInterpreter) {
        try {
            String orderCriteria = comboComponent["@order-criteria"]?.toString()
            return elementSetInterpreter.elementType == "item" && ConditionInterpreter.comboItemOrderConditionMap.containsKey(orderCriteria) ?
                    ConditionInterpreter.comboItemOrderConditionMap[orderCriteria] : ""
        } catch (Exception ex) {
            log.severe("ERROR:getComboOrderForMapEntry: " + ExceptionHelper.stacktrace(ex))
            throw ex
        }
    }


    /**
     * Emits one buildSubTicket line per component, with no deduplication. Every line has the form
     * buildAll = buildAll && …, so Groovy's && short-circuit skips the remaining components once
     * one fails. An empty min or max defaults to '0'.
     */
    String getComboBuildSubTickets() {
        this.comboNode["combo-component"].collect { NodeChild component ->
            ElementSetInterpreter elementSetInterpreter = this.elementSetInterpreters.get(StringCodeHelper.getSetEscapedValue(component["@use-set"].toString()))
            String min = component["@min"].toString() ?: '0', max = component["@max"].toString() ?: '0',
            code = elementSetInterpreter.getCode(), type = elementSetInterpreter.elementType,
            attribute = component['@attribute'].toString(), catalogs = "set${code}List as Collection<CatalogBase>", catalogNumber = "Ticket.${type.toUpperCase()}S",
            attributeConst = type.capitalize() + "." + attribute.toUpperCase(),
            collectionMax = max == '1' ? "1d" : "((double)set${code}List.sum(0d){${type.capitalize()} $type->$type.${attribute}})"
            if (component["@inequivalence-attribute"].toString() == "") {
                // For One… criteria on items whose max is not 1, the work is split. The first call
                // takes exactly one element, with min, max and ceiling all 1d and the flag true.
                // The second takes the rest, with the flag false and both bounds reduced by one.
                // Example: min 3 and max 5 give the second call (3-1d) and (5d-1d), that is 2 and
                // 4.
                if (
                max != '1' && component["@order-criteria"].toString() in ['OneMoreExpensive', 'OneLessExpensive'] && type == "item") {
                    /* Here for one more expensive we take first alone and the rest are treated as normal */
                    return """                    buildAll = buildAll && buildSubTicket(ticket, cloneTicket, ${catalogs}, 1d, 1d, 1d, ${attributeConst}, ${catalogNumber}, true, hasReedemWithOptionsBenefit)
                    buildAll = buildAll && buildSubTicket(ticket, cloneTicket, ${catalogs}, (${min}-1d), (${max}d-1d), (set${code}List.size() > 0)?(double)set${code}List.sum(0d){${type.capitalize()} $type->$type.${attribute}}:0d, ${attributeConst}, ${catalogNumber}, false, hasReedemWithOptionsBenefit)
                    """
                } else {
                    return """buildAll = buildAll && buildSubTicket(ticket, cloneTicket,${catalogs}, ${min}, ${max}, ${collectionMax}, ${attributeConst} , ${catalogNumber}, true, hasReedemWithOptionsBenefit)"""
                }
            } else {
                // A component with an inequivalence attribute uses buildSubTicketTakeOne instead,
                // which takes no collection ceiling and no flags.
                return """buildAll = buildAll && buildSubTicketTakeOne(ticket, cloneTicket, ${catalogs}, ${min}, ${max}d, ${attributeConst}, ${catalogNumber})"""
            }
        }.join(' \n ')
    }

    /**
     * This is emitted inside the combo loop, so each pass recomputes the equivalence subsets from
     * the ticket's current state before sub-tickets are built.
     */
    String getComboEquivalenceBuildSubSets() {
        List<String> codes = []
        this.comboNode["combo-component"].collect { NodeChild component ->
            ElementSetInterpreter esi = this.elementSetInterpreters.get(StringCodeHelper.getSetEscapedValue(component["@use-set"].toString()))
            return getEquivalenceCode(esi, component, codes)
        }.join('\n')
    }


    /**
     * The fragment must match the function names emitted by getEquivalenceInequivalenceFunctions:
     * "Equivalence", "Inequivalence", "EquivalenceInequivalence" when both attributes are set, or
     * "" when neither is.
     */
    static String functionSubNameForEquivalences(NodeChild component) {
        String functionSubName = ''
        if (component["@equivalence-attribute"].toString() != "") {
            functionSubName += "Equivalence"
        }
        if (component["@inequivalence-attribute"].toString() != "") {
            functionSubName += "Inequivalence"
        }
        functionSubName
    }

    /**
     * Uses the caller's codes list. A set that was already handled yields "", even when a later
     * component of the same set carries different attributes.
     */
    static String getEquivalenceCode(ElementSetInterpreter esi, NodeChild component, List<String> codes) {
        if (!codes.contains(esi.getCode())) {
            codes.add(esi.getCode())
            String functionSubName = functionSubNameForEquivalences(component)
            if (functionSubName != '') {
                return "set${esi.getCode()}List = build$functionSubName${esi.getCode()}(ticket)"
            }
        }
        return ""
    }

    /**
     * Joins the condition test and the combo test with &&. When only one node is present, the
     * result is just that node's test.
     */
    public String getConditionBooleanCode() {
        List resList = []
        if (this.conditionNode != null) resList << getConditionBooleanCode(this.conditionNode)
        if (this.comboNode != null) resList << getConditionComboCode(this.comboNode)
        return resList.join(' && ')
    }

    /**
     * Each component becomes its equivalence check function, or else an inline test that the set
     * is non-empty and its attribute sum reaches min. Example: attribute quantity with min 2 ends
     * in >= 2d; an empty min reads as 0. The parts are joined with &&.
     */
    String getConditionComboCode(NodeChild combo) {
        combo["combo-component"].collect { NodeChild component ->
            ElementSetInterpreter elementSetInterpreter = this.elementSetInterpreters.get(StringCodeHelper.getSetEscapedValue(component["@use-set"].toString()))
            String functionSubName = functionSubNameForEquivalences(component)
            if (functionSubName != '') {
                return "check$functionSubName${elementSetInterpreter.getCode()}(ticket)"
            } else {
                String elementClass = elementSetInterpreter.elementType.capitalize()
                return """setAll${elementSetInterpreter.getCode()}(ticket)?.size() && (((Double)setAll${elementSetInterpreter.getCode()}(ticket).sum(0d){${elementClass} var -> var.${component["@attribute"].toString()}}) >= ${component["@min"].toString() ?: '0'}d)"""
            }
        }.join(' && ')
    }

    /**
     * Reads the parameter child whose key attribute is use-set, escapes its value and looks that
     * up among the set interpreters.
     */
    ElementSetInterpreter getElementSetInterpreter(NodeChild condition) {
        String setName = (condition["parameter"].find { NodeChild it -> it.attributes()["key"] == 'use-set' } as NodeChild).attributes()["value"]
        return this.elementSetInterpreters[StringCodeHelper.getSetEscapedValue(setName)]
    }

    private String assertConditionCode() {
        return """    boolean assertCondition(Ticket ticket){
        return ${getConditionBooleanCode()}
    }

    """
    }

    private String assertComboConditionCode() {
        """    boolean assertComboCondition(Ticket ticket){
        return ${getConditionComboCode(this.comboNode)}
    }
    """
    }

    /**
     * Collections are built once before the loop. Equivalence subsets and sub-tickets are rebuilt
     * on each pass, and every sub-ticket first receives the working ticket's header through
     * cloneHeader. subTicketIndex numbers sub-tickets from 0 in build order.
     */
    private String comboTicketsCode(String onlyComboCondition, String checkConditionAssertAfterTicketBuild) {
        """
    List<Ticket> comboTickets(Ticket originalTicket, boolean hasReedemWithOptionsBenefit) {
        List<Ticket> tickets = []
        Ticket ticket = originalTicket.cloneTicket()
        ${getComboCollections()}
        int subTicketIndex = 0
        while (assert${onlyComboCondition}Condition(ticket)){
            Ticket cloneTicket = new Ticket()
            ticket.cloneHeader(cloneTicket) 
            boolean buildAll = true
            ${getComboEquivalenceBuildSubSets()}
            ${getComboBuildSubTickets()}
            if(buildAll ${checkConditionAssertAfterTicketBuild}) {
                cloneTicket.subTicketIdentifier = subTicketIndex++
                tickets << cloneTicket
            }
            ${getComboLimit()}
        }
        return tickets
    }
    """
    }

    /**
     * Applies the header gate, then the optional suggestion descriptor call, then the
     * condition-ticket expression as the if block's last expression. When the gate is false, the
     * if yields nothing and the method returns null.
     */
    private String elementsOfConditionCode() {
        """
     Ticket elementsOfCondition(Ticket ticket, boolean forSuggestion=false, Suggestion suggestion=null) {
             boolean headerApply = ${getConditionTicketHeader(this.conditionNode)}
             if (headerApply){
                ${getPaymentSuggestionCode()}
                ${getConditionTicket(this.conditionNode)}
             }
         
    }
    """
    }

    /**
     * Exposes the header gate on its own, so callers can test date and header rules without
     * computing elements.
     */
    private String headerConditionApply() {
        """
    Boolean headerConditionApply(Ticket ticket) {
         return ${getConditionTicketHeader(this.conditionNode)} 
    }
    """
    }

    /**
     * Unknown names are logged and rejected with InterpreterParsingException. DayMonth is rendered
     * exactly like WeekDay, through isWeekDay.
     */
    public String getConditionBooleanCode(NodeChild condition) {
        switch (condition["@name"].toString()) {
            case "And":
                return getCompositeCondition('( %s )', ' && ', condition)
            case "Or":
                return getCompositeCondition('( %s )', ' || ', condition)
            case "Not":
                return getCompositeCondition('!( %s )', ' ', condition)
            case "Between":
                return getConditionBetweenCode(condition)
            case "After":
                return getConditionAfter(condition)
            case "Before":
                return getConditionBefore(condition)
            case "DayFrequence":
                return getConditionDayFrequencyCode(condition)
            case "DayOfTheMonthFrequence":
                return getConditionDayOfTheMonthFrequencyCode(condition)
            case "WeekFrequence":
                return getConditionWeekFrequencyCode(condition)
            case "DayMonthFrequence":
                return getConditionDayMonthFrequencyCode(condition)
            case "WeekDay":
                return getConditionWeekDay(condition)
            case "DayMonth":
                return getConditionWeekDay(condition)
            case "EqualOrLessThan":
                return getConditionGroupCode(condition, '<=')
            case "LessThan":
                return getConditionGroupCode(condition, '<')
            case "EqualOrMoreThan":
                return getConditionGroupCode(condition, '>=')
            case "MoreThan":
                return getConditionGroupCode(condition, '>')
            case "PaymentTotalBenefitedItems":
                return getPaymentConditionGroupCode(condition, '>=')
            case "Header":
                return getConditionHeader(condition)
            case "HeaderBetween":
                return getConditionHeaderBetween(condition)
            case "Exists":
                return getConditionSimpleCode(condition)
            case "Distinct":
                return getConditionDistinct(condition)
            default:
                log.severe("Error en getConditionBooleanCode: ${condition["@name"].toString()}")
                throw new InterpreterParsingException("Error en getConditionBooleanCode: ${condition["@name"].toString()}")
        }
    }

    /**
     * Example: And with children a and b gives "( a && b )", and Or gives "( a || b )". Not uses a
     * space separator, so a single child gives "!( a )".
     */
    public String getCompositeCondition(String wrapFormat, String separator, NodeChild condition) {
        sprintf(wrapFormat, condition['condition'].collect { NodeChild nc -> getConditionBooleanCode(nc) }.join(separator))
    }

    /**
     * The boolean form of Exists calls set<code>(ticket), whereas the ticket form in
     * getElementOfConditionSimple calls all<code>(ticket).
     */
    public String getConditionSimpleCode(NodeChild condition) {
        "set${getElementSetInterpreter(condition).getCode()}(ticket)"
    }

    /**
     * The parameter's attribute becomes the helper name prefix before InRange. The from and to
     * values are emitted as single-quoted string literals.
     */
    public String getConditionBetweenCode(NodeChild condition) {
        ConditionBetweenParameter cp = new ConditionBetweenParameter(condition)
        "${cp.attribute}InRange(ticket.date, '${cp.valueFrom}', '${cp.valueTo}')"
    }

    public String getConditionAfter(NodeChild condition) {
        ConditionAfterBefore cp = new ConditionAfterBefore(condition)
        "${cp.attribute}After(ticket.date, '${cp.value}')"
    }

    public String getConditionBefore(NodeChild condition) {
        ConditionAfterBefore cp = new ConditionAfterBefore(condition)
        "${cp.attribute}Before(ticket.date, '${cp.value}')"
    }

    /**
     * For < and <=, the emitted test also requires a positive sum, so an empty set (sum 0) never
     * satisfies a less-than condition. Example: LessThan 10 gives false for a sum of 0, true for 4
     * and false for 12.
     */
    public String getConditionGroupCode(NodeChild condition, String symbol) {
        this.hasBaseAmountOrQtyAsSimpleCondition = true
        ConditionParameter cp = new ConditionParameter(condition)
        // The set is looked up by the parameter's useSet key, which is then replaced by the set
        // code so the emitted helper name setAll<code> uses it.
        ElementSetInterpreter esi = this.elementSetInterpreters.get(cp.useSet)
        cp.useSet = esi.getCode()
        String conditionLess = (symbol in ['<', '<=']) ? "((double)it) > 0d &&" : ''
        "(((Double)setAll${cp.useSet}(ticket).sum(0d){((${esi.elementType.capitalize()})it).${cp.attribute}}).with{$conditionLess ((double)it) $symbol ${cp.value}d})"
    }

    /**
     * Records both sum expressions for the suggestion descriptor and for
     * calculateTotalPaymentAmount. The emitted test passes when the set's attribute sum and the
     * benefited items' xprice sum are both positive; cp.value plays no part in it.
     */
    String getPaymentConditionGroupCode(NodeChild condition, String symbol) {
        ConditionParameter cp = new ConditionParameter(condition)
        ElementSetInterpreter esi = this.elementSetInterpreters.get(cp.useSet)
        String itemsVal = "((double) getAllBenefitedItems(ticket).sum(0d){((Item)it).xprice})"
        cp.useSet = esi.getCode()
        this.paymentSumCode = "((Double)setAll${cp.useSet}(ticket).sum(0d){((${esi.elementType.capitalize()})it).${cp.attribute}})"
        this.xpriceSumCode = itemsVal
        String conditionLess = (symbol in ['<', '<=']) ? "((double)it) > 0d &&" : ''
        "(((Double)setAll${cp.useSet}(ticket).sum(0d){((${esi.elementType.capitalize()})it).${cp.attribute}}).with{$conditionLess ((double)it) > 0d && $itemsVal > 0d })"
    }

    /**
     * The day and week frequency forms pass the value as a quoted string plus the frequency, while
     * the day-of-month and day-month forms pass only the frequency.
     */
    public static String getConditionDayFrequencyCode(NodeChild condition) {
        ConditionFrecuencyParameter cp = new ConditionFrecuencyParameter(condition)
        "dayFrecuencyInRange(ticket.date, '${cp.value}', ${cp.freq})"
    }

    public static String getConditionDayOfTheMonthFrequencyCode(NodeChild condition) {
        ConditionFrecuencyParameter cp = new ConditionFrecuencyParameter(condition)
        "dayOfTheMonthFrequencyInRange(ticket.date, ${cp.freq})"
    }

    public static String getConditionWeekFrequencyCode(NodeChild condition) {
        ConditionFrecuencyParameter cp = new ConditionFrecuencyParameter(condition)
        "weekFrecuencyInRange(ticket.date, '${cp.value}', ${cp.freq})"
    }

    public static String getConditionDayMonthFrequencyCode(NodeChild condition) {
        ConditionFrecuencyParameter cp = new ConditionFrecuencyParameter(condition)
        "dayMonthFrequencyInRange(ticket.date, ${cp.freq})"
    }

    public static String getConditionWeekDay(NodeChild condition) {
        ConditionWeekDayParameter cp = new ConditionWeekDayParameter(condition)
        "isWeekDay(ticket.date, ${cp.value})"
    }

    /**
     * A value containing a comma becomes a list-membership test built by ClassHelper.makeList.
     * Otherwise, including a null value, the result is an equality test against the stringForm
     * literal.
     */
    public String getConditionHeader(NodeChild condition) {
        ConditionHeaderParameter cp = new ConditionHeaderParameter(condition)
        String value = cp.value
        if (value != null && value.contains(',')) {
            ClassHelper classHelper = ClassHelper.of(String)
            return "(ticket.${cp.attribute} in ${classHelper.makeList(cp.value)})".toString()
        } else
            return "ticket.${cp.attribute} == ${StringCodeHelper.stringForm(cp.value)}"
    }

    /**
     * Both bounds are inclusive, and both values are rendered through stringForm.
     */
    static String getConditionHeaderBetween(NodeChild condition) {
        ConditionHeaderBetweenParameter cp = new ConditionHeaderBetweenParameter(condition)
        "ticket.${cp.attribute} >= ${StringCodeHelper.stringForm(cp.value1)} && ticket.${cp.attribute} <= ${StringCodeHelper.stringForm(cp.value2)}"
    }

    /**
     * Mirrors getConditionHeader with the test negated: not in the list, or not equal.
     */
    static String getConditionDistinct(NodeChild condition) {
        ConditionHeaderParameter cp = new ConditionHeaderParameter(condition)
        String value = cp.value
        if (value != null && value.contains(',')) {
            ClassHelper classHelper = ClassHelper.of(String)
            return "!(ticket.${cp.attribute} in ${classHelper.makeList(cp.value)})".toString()
        } else
            return "ticket.${cp.attribute} != ${StringCodeHelper.stringForm(cp.value)}"
    }

    /*Builds the code that selects the ticket elements satisfying the condition*/
    public String getConditionTicket(NodeChild condition) {
        // Non-element conditions are wrapped in ticketIfTrue, so they gate instead of selecting
        // elements. PaymentTotalBenefitedItems uses the ordinary >= group form here, so this path
        // never sets the payment fields.
        switch (condition["@name"].toString()) {
            case "And":
                return getAndOfElements(condition)
            case "Or":
                return getOrOfElements(condition)
            case "Not":
                return getNotOfElements(condition)
            case "Exists":
                return getElementOfConditionSimple(condition)
            case "EqualOrLessThan":
                return getConditionGroupTicket(condition, '<=')
            case "LessThan":
                return getConditionGroupTicket(condition, '<')
            case "EqualOrMoreThan":
                return getConditionGroupTicket(condition, '>=')
            case "PaymentTotalBenefitedItems":
                return getConditionGroupTicket(condition, '>=')
            case "MoreThan":
                return getConditionGroupTicket(condition, '>')
            case "Between":
            case "DayOfTheMonthFrequence":
            case "After":
            case "Before":
            case "DayFrequence":
            case "WeekFrequence":
            case "DayMonthFrequence":
            case "DayMonth":
            case "WeekDay":
            case "Header":
            case "HeaderBetween":
            case "Distinct":
                return sprintf('ticketIfTrue( %s )', getConditionBooleanCode(condition))
            default:
                log.severe("Error en getConditionTicket: ${condition["@name"].toString()}")
                throw new InterpreterParsingException("Error en getConditionTicket: ${condition["@name"].toString()}")
        }
    }

    /**
     * Each child is wrapped in a zero-argument closure, which defers its evaluation to mergeAll
     * together with the forSuggestion flag.
     */
    public String getAndOfElements(NodeChild condition) {
        String closures = condition['condition'].collect { NodeChild nc -> "{->${getConditionTicket(nc)}}" }.join(', ')
        "mergeAll(forSuggestion, $closures)"
    }

    /**
     * The children's ticket expressions are passed directly as arguments, so all of them are
     * evaluated before joinTickets runs.
     */
    public String getOrOfElements(NodeChild condition) {
        String params = condition['condition'].collect { NodeChild nc -> getConditionTicket(nc) }.join(', ')
        "joinTickets($params)"
    }

    /**
     * Only the first nested condition is rendered. A truthy child result gives null, and any other
     * result gives an empty Ticket.
     */
    public String getNotOfElements(NodeChild condition) {
        sprintf('(%s ? null : new Ticket())', getConditionTicket((condition['condition'] as NodeChildren).first() as NodeChild))
    }

    public String getElementOfConditionSimple(NodeChild condition) {
        "all${getElementSetInterpreter(condition).getCode()}(ticket)"
    }


    /**
     * Emits selfIfTrue(all<code>(ticket)) followed by a closure that sums the attribute over the
     * candidate ticket's element map. Example: for items with attribute quantity and LessThan 5,
     * the closure returns s > 0d && s < 5d.
     */
    public String getConditionGroupTicket(NodeChild condition, String symbol) {
        ConditionParameter cp = new ConditionParameter(condition)
        ElementSetInterpreter esi = this.elementSetInterpreters.get(cp.useSet)
        cp.useSet = esi.getCode()
        String conditionCode = ((symbol in ['<', '<=']) ? "s > 0d && " : '') + "s ${symbol} ${cp.value}d "
        String elementTypeClass = esi.elementType.capitalize(), elementTypeList = esi.elementType + "s",
               ticketOfElementSet = "all" + getElementSetInterpreter(condition).getCode() + "(ticket)",
               closure = "{Ticket t -> double s = t.${elementTypeList}.values().sum(0d){${elementTypeClass} e -> e.${cp.attribute} } as double; $conditionCode}"
        "selfIfTrue($ticketOfElementSet) $closure"
    }

    /**
     * A null condition gives "true". Only And is descended; date and header kinds render their
     * boolean test, and element conditions, Or and Not all render "true".
     */
    public String getConditionTicketHeader(NodeChild condition) {
        if (!condition) {
            return "true"
        }
        switch (condition["@name"].toString()) {
            case "And":
                return getAndOfElementsTicketHeader(condition)
            case "Between":
            case "DayOfTheMonthFrequence":
            case "After":
            case "Before":
            case "DayFrequence":
            case "WeekFrequence":
            case "DayMonthFrequence":
            case "DayMonth":
            case "WeekDay":
            case "Header":
            case "HeaderBetween":
            case "Distinct":
                return getConditionBooleanCode(condition)
            default:
                return "true"
        }
    }

    /**
     * unique() collapses identical parts. Example: And(Header h, EqualOrMoreThan, Exists) becomes
     * " <h test> && true  ".
     */
    public String getAndOfElementsTicketHeader(NodeChild condition) {
        String closure = condition['condition'].collect { NodeChild nc -> "${this.getConditionTicketHeader(nc)}" }.unique().join(' && ')
        return " $closure  "
    }

    /**
     * Emitted only when a payment condition has filled both fields. It calls the descriptor method
     * before the condition ticket is computed.
     */
    String getPaymentSuggestionCode() {
        if (paymentSumCode && xpriceSumCode) {
            """
                if(forSuggestion && suggestion){
                    getDescriptorForSuggestion(ticket, suggestion)
                }
"""
        } else ""

    }

    private String descriptorForSuggestionCode() {
        if (paymentSumCode && xpriceSumCode) {
            return """
     String getDescriptorForSuggestion(Ticket ticket, Suggestion suggestion){
         double paymenSum = ${paymentSumCode} 
         double xpriceSum =  ${xpriceSumCode} 
         if(paymenSum > 0 && paymenSum < xpriceSum ){ 
             suggestion.descriptorForSuggestion = this.descriptor.replaceAll("(?i)@totalPaymentAmount", Configuration.format(xpriceSum)?:"")
         } else { 
             suggestion.descriptorForSuggestion = this.descriptor.replaceAll("(?i)@totalPaymentAmount ?", "")
         } 
     }
""".toString()
        } else {
            return ""
        }
    }

    /**
     * Emitted for every promotion, whether or not a payment condition was rendered.
     */
    String totalPaymentAmountClosureCode() {
        """
    Double calculateTotalPaymentAmount(Ticket ticket){
        return ${this.paymentSumCode} 
    }
    """
    }
}
