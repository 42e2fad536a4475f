/*
 * Turns one promotion element of a parsed XML file into Groovy source text. The constructor reads
 * the element's attributes. Unless the class is the hardcoded one, it also builds one set
 * interpreter per set and a condition interpreter. getGroovyCode wraps createPromotionCode, which
 * emits the promotion and each of its benefits, and auxiliaryFunctionsCode into a singleton class
 * named P plus identification(). declarationString and initializationString give the snippets that
 * declare and create that promotion elsewhere. benefitId and the flags that buildBenefitClosure
 * sets on set interpreters are state shared across these generators, so the order of calls
 * matters.
 */
package engine.interpreter

import engine.benefit.BenefitBase

import exceptions.InterpreterParsingException

import groovy.transform.Memoized
import groovy.transform.PackageScope
import groovy.util.logging.Log
import groovy.util.slurpersupport.NodeChild
import groovy.util.slurpersupport.NodeChildren
import groovy.xml.XmlUtil

import helpers.StringCodeHelper

import java.nio.charset.StandardCharsets

/**
 * Reads a xml loaded by a slurper from the promotion file and
 * generates the groovy code that create the promotion
 * in the run-time language.
 *
 * The main method is getGroovyCode()
 */
@Log
public class PromotionInterpreter {

	NodeChild promoNode
	/**
	 * Keyed by set name in insertion order, so set code comes out in document order; a repeated
	 * name replaces the earlier interpreter.
	 */
	Map<String, ElementSetInterpreter> elementSetInterpreters
	ConditionInterpreter conditionInterpreter
	String name
	PromotionClassEnum promoClass
	String nro
	String descriptor = ''
	/**
	 * Numbers the b<N> variables in generated code; it is never reset, so calling
	 * createPromotionCode twice numbers the second run's benefits from where the first run
	 * stopped.
	 */
	int benefitId = 1
	boolean hardcoded
	/**
	 * Holds either a literal made by stringForm or the text (String)null, pasted verbatim into the
	 * generated constructor call.
	 */
	String codeStr
	
	PromotionInterpreter(NodeChild promoNode){
		// Must run first: hardcoded depends on promoClass, and the condition interpreter below
		// reads this.promoNode set here.
		loadAttributes(promoNode)
		hardcoded = promoClass == PromotionClassEnum.HARDCODED_PROMOTION
		// For hardcoded promotions elementSetInterpreters and conditionInterpreter stay null.
		if(!hardcoded){
			loadElementSetsInterpreters(promoNode)
			conditionInterpreter = InterpreterManager.newConditionInterpreter(this.promoNode, 
					promoClass, elementSetInterpreters)
		}
	}
	
	private void loadAttributes(NodeChild promoNode){
		Map attributes = promoNode.attributes()
		this.promoNode = promoNode
		// A missing nro stays null because of the safe call; a missing name or className becomes
		// the text "null" through Groovy's null toString.
		this.nro = ensureUTF8(attributes['nro']?.toString())
		this.name = ensureUTF8(attributes['name'].toString())
		// A className absent from the promotion class map leaves promoClass null, which the
		// constructor treats as not hardcoded.
		this.promoClass = PromotionClassEnum.getPromotionClasses()[(attributes['className'].toString())]
		this.descriptor = ensureUTF8(attributes.get('descriptor', '').toString())
		this.codeStr = attributes.containsKey('code') ? 
				StringCodeHelper.stringForm(attributes['code'].toString()) : '(String)null'
	}
	
	@PackageScope
	@Memoized
	static String ensureUTF8(String data) {
		try {
			// Encodes with the platform default charset and decodes those bytes as UTF-8; null and
			// empty input come back unchanged, and any exception returns the input as is.
			// @Memoized caches the result per input string.
			return data && data.size() > 0 ? new String(data.getBytes(), StandardCharsets.UTF_8) : data
		} catch (Exception ex) {
			return data
		}
	}
	
	private void loadElementSetsInterpreters(NodeChild promoNode){
		elementSetInterpreters = [:]
		promoNode.sets.set.eachWithIndex{ set, i->
			ElementSetInterpreter esi = InterpreterManager.newElementSetInterpreter(set as NodeChild)
			// Codes are built as text, not padded: the first set gets 01 and the tenth gets 010.
			// These codes name the generated set methods that benefits point to.
			esi.code = "0${i + 1}"
			elementSetInterpreters[esi.name]=esi
		}
	}
	
	/**
	 * @return String with the definition of the auxiliary functions used by the promotion.
	 */
	String auxiliaryFunctionsCode() {
		List resList = []
		resList << ' /***Promotion: ' + commentText(this.name) + ' ***/ \n\n'
		String itemCondition = ''
		Boolean isUnion = false
		elementSetInterpreters.each {String name, ElementSetInterpreter esi ->
			resList << esi.getSetCode()
			// Only the last set with a non-null item condition contributes; earlier ones are
			// overwritten.
			if (esi.getItemCondition() != null) {
				itemCondition = esi.getItemCondition()
			}
			// True if any set was flagged, which buildBenefitClosure does while benefit code is
			// generated.
			if (esi.getIsUnionBenefitAppliedElement()) {
				isUnion = true
			}
		}
		resList << itemCondition
		resList << conditionInterpreter.getCode()
		resList << """
    boolean hasUnionBenefitAppliedElement(){
        return $isUnion
    }
"""
		return resList.join('')
	}

	/**
	 * @return Returns the initialization string of the promotion
	 */
	String initializationString() {
		// Hardcoded promotions are built from their user-promotion class; the others come from the
		// generated singleton.
		hardcoded ? 
			hardcodedPromotionInitialization(getPromoClassName(), getPromoArgs()) 
			: modularPromotionInitialization()
	}
	
	private GString hardcodedPromotionInitialization(String promoClassName, String args){
		"""        /***Harcoded Promotion: ${promoClass.getValue()} ***/
        p${this.identification()} = new ${promoClassName}(${args}, ${StringCodeHelper.stringForm(this.name)}, ${StringCodeHelper.stringForm(this.nro)})
        this.promotions.add(p${this.identification()})
"""}
	
	private GString modularPromotionInitialization(){
"""        p${this.identification()}=P${this.identification()}.instance.createPromotion()
        this.promotions.add(p${this.identification()})
"""}

	/**
	 * @return Returns the declaration string of the promotion
	 */
	String declarationString() {
		hardcoded ?  
			hardcodedPromotionDeclaration(getPromoClassName(), getPromoArgs()) 
			: modularPromotionDeclaration()
	}
	
	private GString hardcodedPromotionDeclaration(String promoClassName, String args){
		"""/***Harcoded Promotion: ${promoClass.getValue()} ***/
    ${promoClassName} p${this.identification()} 
    """}
	
	private GString modularPromotionDeclaration(){
		"""ModularPromotion p${this.identification()}
    """}

	@PackageScope
	final String parameterSetter(NodeChild p, String bNro) {
		String key = p.@key.toString()
		String value = ensureUTF8(p.@value.toString())
		
		// Fixed attributes map a key to a type name. A bool type goes through Boolean.valueOf, so
		// any value other than "true" in any case becomes false. Other fixed keys become string
		// literals, and unknown keys go into additionalAttributes.
		if (BenefitBase.fixedAttributes.containsKey(key)){
			String type = BenefitBase.fixedAttributes[key]
			if(type.equalsIgnoreCase(BenefitBase.TYPE_BOOL)) {
				return "        b${bNro}.${key} = ${Boolean.valueOf(value)}\n"
			}
			else {
				return "        b${bNro}.${key} = ${StringCodeHelper.stringForm(value)}\n"
			}
	    } else {
	    	return "        b${bNro}.additionalAttributes.put(${StringCodeHelper.stringForm(key)}, ${StringCodeHelper.stringForm(value)})\n"
	    }
	}

	private static String codeName(String value) {
		// Passing -1 to split keeps empty parts, so "a..b" or "a.b." fail just as an empty or null
		// value does. Each part must be a Java identifier, because the value is pasted unquoted
		// into generated code.
		boolean valid = value && value.split('\\.', -1).every { String part ->
			part && Character.isJavaIdentifierStart(part.charAt(0)) &&
				part.toCharArray().every { char c -> Character.isJavaIdentifierPart(c) }
		}
		if (!valid) {
			throw new InterpreterParsingException("Nombre no valido: " + value)
		}
		return value
	}

	private static String commentText(String text) {
		return text?.replace('*/', '* /')
	}

	private String getPromoArgs() {
		this.promoNode.parameter.collect{
			return "${StringCodeHelper.stringForm(it.@key.toString())}: ${StringCodeHelper.stringForm(it.@value.toString())}"}.join(', ')
	}
	
	private String getPromoClassName() {
		// Only the first user-promotion parameter is used, and it must pass codeName.
		return codeName(this.promoNode.parameter.find{it.@key.toString() == 'user-promotion'}.@value.toString())	
	}

	String buildBenefitClosure(NodeChild b, String bNro){
		try{
		// Only the first use-set of the benefit is read.
		Map useSetAttrs = b.'applied-elements'.'use-set'.first().attributes()
		String orderCriteria = useSetAttrs['order-criteria']
		String max = useSetAttrs['max']
		String attr = useSetAttrs['attribute']
		String min = useSetAttrs['min']
		
		// The set name is escaped so it matches the keys stored from each interpreter's name.
		ElementSetInterpreter esi = this.elementSetInterpreters[StringCodeHelper.getSetEscapedValue(useSetAttrs['name'].toString())]
		
		if (esi == null) {
			throw new InterpreterParsingException("El beneficio no posee definido un conjunto de aplicaci\u00c3\u00b3n")
		}
			
		// Affects the hasUnionBenefitAppliedElement output only if auxiliaryFunctionsCode runs
		// after this.
		esi.setIsBenefitAppliedElement(true)
		// Any value other than these two, including a missing one, becomes Default.
		String orderCriteriaElem = (orderCriteria in ['MoreExpensiveFirst', 'LessExpensiveFirst']) ? orderCriteria : 'Default'
		
		GString res = """        b${bNro}.benefitItemsOrderCriteria = OrderCriteria.$orderCriteriaElem
        b${bNro}.benefitedItemsSet = this.&set${esi.getCode()}
"""
	// max needs an attribute as well: "price" becomes Item.PRICE. A missing attribute makes
	// toUpperCase fail on null, and the error is logged and rethrown below.
	if(max != null)
		res += """        b${bNro}.benefitedItemsMax = Double.valueOf(${StringCodeHelper.stringForm(max)})
        b${bNro}.benefitedItemsAttr = Item.${codeName(attr.toUpperCase())}
"""
	if (min != null)
		res += """        b${bNro}.benefitedItemsMin = Double.valueOf(${StringCodeHelper.stringForm(min)})
"""
	
	return res
	} catch (Exception ex) {
					log.severe("PromotionInterpreter.buildBenefitClosure ${ex.getMessage()}")
					throw ex
				}
	}
	
	/**
	 * @return Returns the code of every promotion benefit and all the closures it depends
	 */
	private String allBenefitsCode(){
		StringBuilder builder = new StringBuilder()
		// Benefits are emitted in document order and share the benefitId counter.
		promoNode.benefits.benefit.each{benefitCode(it, builder)}
		return builder.toString()
	}
	
	@PackageScope
	final void benefitCode(Object b, StringBuilder sb) {
		final String INDENT  = "    " * 2
		// replace removes every "Benefit", and one is appended again, so "Discount" and
		// "DiscountBenefit" both give DiscountBenefit.
		String benefitName = b.@instance.toString().replace("Benefit", "")
		// Called only to validate the class name; its result is not used.
		codeName(benefitName + "Benefit")
		// The number is read before the increment, so the first benefit is b1.
		String bNro = benefitId as String
		benefitId++
		sb << "\n${INDENT}${benefitName}Benefit b${bNro} = new ${benefitName}Benefit()\n"
		b.parameter.each{sb << parameterSetter(it, bNro)}
		// Missing GPath attributes read as '', and those entries are skipped. The values are
		// assigned as strings; buildBenefitClosure later sets the typed fields.
		[orderCriteria: b.'applied-elements'.'use-set'.@'order-criteria'.toString(),
			max: b.'applied-elements'.'use-set'.@max.toString(),
			attribute: b.'applied-elements'.'use-set'.@attribute.toString(),
			min: b.'applied-elements'.'use-set'.@min.toString(),
			benefitNumber:b.@nro.toString()]
			.each{ if(it.value != '') sb << INDENT << "b${bNro}.${it.key} = ${StringCodeHelper.stringForm(it.value as String)}\n" }
		sb << generateRedeemOptionCode(b as NodeChild, bNro, INDENT)
		sb << generateStaggeredCode(b as NodeChild, bNro, INDENT)
		sb << buildBenefitClosure(b as NodeChild, bNro)
		sb << INDENT << "b${bNro}.fixNaming()\n"
		// p is the local promotion variable inside the generated createPromotion.
		sb << INDENT << "p.benefits.add(b${bNro})\n\n"
	}

	String generateRedeemOptionCode(NodeChild benefitNode, String benefitNro, String INDENT) {
		StringBuilder sb = new StringBuilder()
		NodeChildren children = benefitNode.redeemOptions.redeemOption
		// With no redeemOption children, an empty string is returned and nothing is emitted.
		if (children != null && children.size() > 0){
			String benefitNumber = benefitNode.@nro.toString()
			sb << " \n"  << INDENT << "/*** BEGIN Set benefits's  reedemOption ***/ \n"
			sb << INDENT << "Map<String,RedeemOption> redeemOptions${benefitNro}=[:] \n"
			sb << INDENT << "RedeemOption redeemOption${benefitNro}\n\n"
			benefitNode.redeemOptions.redeemOption.eachWithIndex{ro, index ->
				sb << INDENT << "redeemOption${benefitNro}= new RedeemOption() \n"
				// The key is the benefit's nro plus the option index: nro 3 and the second option
				// give 3_1.
				String order = StringCodeHelper.stringForm("${benefitNumber}_${index}".toString())
				sb << INDENT << "redeemOption${benefitNro}.benefitToApply =${StringCodeHelper.stringForm(ensureUTF8(ro.@benefitToApplyOptionCode.toString()))} \n"
				sb << INDENT << "redeemOption${benefitNro}.forEachUnit =${StringCodeHelper.stringForm(ensureUTF8(ro.@forEachUnit.toString()))} \n"
				// A missing attribute reads as '', which is falsy, so requiredPoints and
				// cardPoints default to "0" and cardType to "-"; applyValue has no default.
				sb << INDENT << "redeemOption${benefitNro}.requiredPoints =Double.valueOf(${StringCodeHelper.stringForm(ensureUTF8(ro.@requiredPoints?.toString() ?: "0"))})\n"
				sb << INDENT << "redeemOption${benefitNro}.applyValue =Double.valueOf(${StringCodeHelper.stringForm(ensureUTF8(ro.@applyValue?.toString()))})\n"
				sb << INDENT << "redeemOption${benefitNro}.cardPoints =Double.valueOf(${StringCodeHelper.stringForm(ensureUTF8(ro.@cardPoints?.toString() ?: "0"))})\n"
				sb << INDENT << "redeemOption${benefitNro}.cardType =${StringCodeHelper.stringForm(ensureUTF8(ro.@cardType?.toString()  ?: "-" ))} \n"
				sb << INDENT << "redeemOption${benefitNro}.order =${order}\n"
				sb << INDENT << "redeemOptions${benefitNro}.put(${order},redeemOption${benefitNro})\n\n"
			}
			sb << INDENT << "b${benefitNro}.redeemOptions=redeemOptions${benefitNro}  \n"
			sb << INDENT << "/*** END Set benefits's  reedemOption ***/ \n\n"
		}
		return  sb.toString()
	}
	String generateStaggeredCode(NodeChild benefitNode, String benefitNro, String INDENT) {
		StringBuilder sb = new StringBuilder()
		NodeChildren children = benefitNode.staggered.staggeredStep
		if (children != null && children.size() > 0){
			String benefitNumber = benefitNode.@nro.toString()
			sb << " \n"  << INDENT << "/*** BEGIN Set benefits's  staggered ***/ \n"
			sb << INDENT << "List<StaggeredStep> staggered${benefitNro}=[] \n"
			sb << INDENT << "StaggeredStep staggeredStep${benefitNro}\n\n"
			// One StaggeredStep variable per benefit is reused and reassigned for each step; the
			// benefit number suffix keeps benefits apart within one method.
			benefitNode.staggered.staggeredStep.eachWithIndex{ro, index ->
				sb << INDENT << "staggeredStep${benefitNro}= new StaggeredStep() \n"
				sb << INDENT << "staggeredStep${benefitNro}.nro =${StringCodeHelper.stringForm(ensureUTF8(ro.@nro.toString()))} \n"
				sb << INDENT << "staggeredStep${benefitNro}.min =Double.valueOf(${StringCodeHelper.stringForm(ensureUTF8(ro.@min?.toString() ?: "0"))})\n"
				sb << INDENT << "staggeredStep${benefitNro}.max =Double.valueOf(${StringCodeHelper.stringForm(ensureUTF8(ro.@max?.toString() ?: "0"))})\n"
				sb << INDENT << "staggeredStep${benefitNro}.applyValue =Double.valueOf(${StringCodeHelper.stringForm(ensureUTF8(ro.@applyValue?.toString()))})\n"
				sb << INDENT << "staggered${benefitNro}.add(staggeredStep${benefitNro})\n\n"
			}
			sb << INDENT << "b${benefitNro}.staggered=staggered${benefitNro}  \n"
			// The unit comes from the staggered element itself, not from its steps.
			sb << INDENT << "b${benefitNro}.staggeredUnit=${StringCodeHelper.stringForm(ensureUTF8(benefitNode.staggered.@unit.toString()))}  \n"
			sb << INDENT << "/*** END Set benefits's  staggered ***/ \n\n"
		}
		return  sb.toString()
	}

	private String _identifier = ''
	String identification() {
		if (_identifier == '')
			// The int hash plus 10000000000 is always positive: a hash of -5 gives 9999999995. The
			// same name and the same serialized XML always give the same identifier, and '_' keeps
			// the cached value non-empty after the first call.
			_identifier = StringCodeHelper.toOnlyLetters(this.name) + '_' + (XmlUtil.serialize(promoNode).hashCode() + 10000000000L)
		return _identifier
	}
	
	String getImports() {
		return """import catalog.*
import engine.benefit.*
import engine.evaluation.*
import engine.promotion.*
import enums.SuggestType
import helpers.*
import groovy.transform.CompileStatic
import engine.benefit.OrderCriteria
import data.SetsStorage
import cache.Configuration

import static helpers.DateHelper.*
import static helpers.TicketHelper.*
"""
	}
	
	String getGroovyCode() {
		// Interpolated values are evaluated left to right when the GString is built, so benefit
		// generation flags sets before auxiliaryFunctionsCode reads them.
		return """
package maps

${getImports()}

@Singleton
@CompileStatic
public class P${identification()} {

${createPromotionCode()}
${auxiliaryFunctionsCode()}
${getHasBaseAmountOrQtyAsSimpleCondition()}

    String descriptor = ${StringCodeHelper.stringForm(this.descriptor)}
}
"""
	}
	
	/**
	 * @return Returns the code of the createPromotion method
	 */
	String createPromotionCode() {
		// The method pointers refer to methods that auxiliaryFunctionsCode and
		// getHasBaseAmountOrQtyAsSimpleCondition emit into the same generated class.
		return """    /***Promotion: ${commentText(this.name)} ***/
    public final ModularPromotion createPromotion() {
        ModularPromotion p = new ModularPromotion(
            name: ${StringCodeHelper.stringForm(this.name)},
            className: ${StringCodeHelper.stringForm(getClassName())},
            reportParticipants: ${isReportParticipants()},
            suggest: ${StringCodeHelper.stringForm(getSuggest())},
            descriptor: ${StringCodeHelper.stringForm(this.descriptor)},
            code: $codeStr,
            assertCondition: this.&assertCondition,
            conditionElementsClosure: this.&elementsOfCondition,
            conditionElementsNotInComboClosure: this.elementsOfConditionNotInCombo,
            hasBaseAmountOrQtyAsSimpleConditionClosure: this.&hasBaseAmountOrQtyAsSimpleCondition,
            totalPaymentAmountClosure: this.&calculateTotalPaymentAmount,
            hasUnionBenefitAppliedElementClosure: this.&hasUnionBenefitAppliedElement,
            nro: ${StringCodeHelper.stringForm("${nro}".toString())}
        )

    ${hasCombo() ? """
        p.hasCombo = true
        p.comboTicketsClosure = this.&comboTickets
    """: ""}

    ${allBenefitsCode()}
        if(p.hasCombo) {
            p.hasRedeemWithOptionsBenefit = p.benefits?.any({it.benefitType == RedeemWithOptionsBenefit.BENEFIT_TYPE})
        }
        return p
    }
"""
	}
	
	String getClassName() {
		// This is the raw attribute, unlike promoClass, which is looked up in the promotion class
		// map.
		return this.promoNode.@className.toString()
	}
	
	String getHasBaseAmountOrQtyAsSimpleCondition() {
		return """
    Boolean hasBaseAmountOrQtyAsSimpleCondition(){ return ${this.conditionInterpreter.isHasBaseAmountOrQtyAsSimpleCondition()}}"""
	}
	
	boolean isReportParticipants() {
		// Groovy's toBoolean accepts "true", "y" or "1" in any case; anything else, including a
		// missing attribute, gives false.
		return this.promoNode.@reportParticipants.toString().toBoolean()
	}
	
	/**
	 * A missing attribute reads as '', so suggest defaults to 'not'.
	 */
	String getSuggest() { return this.promoNode.@suggest.toString() ?: 'not' }
	
	boolean hasCombo() { return !this.promoNode.combo.isEmpty() }
}
