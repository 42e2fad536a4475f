/*
 * Abstract promotion model that holds identifying text, a condition closure and a list of
 * benefits, and leaves evaluation and suggestion building to subclasses.
 */
package engine.promotion

import catalog.Ticket
import engine.benefit.BenefitBase
import engine.response.OptionalApply
import engine.response.PromotionApply

abstract class PromotionBase {
  String nro
  String name
  String className
  String descriptor = ""

  Closure<Boolean> assertCondition

  List<BenefitBase> benefits = []

  boolean reportParticipants
  String suggest

  /**
   * Starts as null, unlike descriptor, which starts as an empty string.
   */
  String code = null

  boolean isReportParticipants() {
    reportParticipants
  }

  public abstract PromotionApply evaluate(OptionalApply optional)

  public abstract Suggestion getSuggestion(Ticket ticket)

}
