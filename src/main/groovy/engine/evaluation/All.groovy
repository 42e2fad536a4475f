/*
 * Runs child functions in order over a list of optional applies, with a save and a combine of step
 * promotion applies on each entry around the chain. Any failure is logged at SEVERE and rethrown.
 */
package engine.evaluation

import engine.response.OptionalApply

import java.util.logging.Level
import java.util.logging.Logger

public class All extends FunctionBase {
	private static transient final Logger log = Logger.getLogger('engine.evaluation.All')
	
	public All(FunctionBase... children) {
		this.children.addAll(children)
	}

	@Override
	public List<OptionalApply> evaluate(List<OptionalApply> optionalApplies) {
		try {
			optionalApplies.each{ it.saveStepPromotionApplies() }
			// each child works on the result of the previous one
			this.children.each{ optionalApplies = it.evaluate(optionalApplies) }
			// Combines on the list the last child returned, which may not be the list passed in.
			optionalApplies.each{ it.combineStepPromotionApplies() }
			return optionalApplies
		} catch (Exception ex) {
			if ( log.isLoggable(Level.SEVERE) ) {
				log.severe("All.evaluate->${ex.getMessage()}")
			}
			// Rethrown so the caller still sees the failure after logging.
			throw ex
		}
	}
}
