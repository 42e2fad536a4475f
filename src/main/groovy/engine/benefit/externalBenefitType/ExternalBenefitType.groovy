/*
 * Turns a collection of items into BenefitApply records for one benefit, with the calculation left
 * to subclasses that a static factory picks by a short key. evaluate builds one helper per call;
 * for each item the helper admits, it asks the subclass for value, quantity and price. All records
 * from one call share a random group id and one new ExternalBenefit.
 */
package engine.benefit.externalBenefitType

import catalog.Benefit
import catalog.Item

import engine.benefit.ExternalBenefit
import engine.benefit.externalBenefitType.helpers.EvaluationHelper
import engine.response.BenefitApply

import groovy.transform.AutoClone

@AutoClone abstract class ExternalBenefitType implements Serializable, Cloneable {
	Benefit benefit
	
	ExternalBenefitType(Benefit benefit) {
		this.benefit = benefit
	}
		
	static final Map<String, Class<? extends ExternalBenefitType>> childrenClasses = ['porc': ExternalBenefitPorc, 'desc': ExternalBenefitDesc]
	public static ExternalBenefitType getExternalBenefitType(String name, Benefit benefit) {
		// The name must be a key of childrenClasses; any other name gives null here and the call
		// fails.
		childrenClasses[name].newInstance(benefit)
	}
	
	abstract EvaluationHelper createHelper(Collection<Item> items, ExternalBenefit extB)
	abstract double calculateValue(Item item, EvaluationHelper helper)
	abstract double getXpToUse(Item item, EvaluationHelper helper)
	/**
	 * Default quantity comes from the helper; subclasses may override it.
	 */
	double getQty(Item item, EvaluationHelper helper) {
		return helper.getItemsOfBenefit(item)
	} 

	List<BenefitApply> evaluate(Collection<Item> items, ExternalBenefit externalBenefit) {
		// Created once per call so every record in the result points to the same instance.
		ExternalBenefit newExternalBenefit = new ExternalBenefit(externalBenefit, this.benefit) 
		def uid = UUID.randomUUID().toString()
		// The helper gets the incoming ExternalBenefit, not the one built above.
		def helper = createHelper(items, externalBenefit)
		def res = []
		for (Item item in items) {  
			if (helper.inBenefit(item)) {
				def value = this.calculateValue(item, helper)
				BenefitApply apply = new BenefitApply()
				apply.setGroup(uid)
				apply.setSeq(item.getSequence())
				apply.setQty(getQty(item, helper)) 
				apply.setMagnitude(item.getMagnitude())
				apply.setXprice(this.getXpToUse(item, helper))
				apply.setValue(value)
				apply.setBenefit(newExternalBenefit)					
				res << apply
			}			
		}
		res
	}
}
