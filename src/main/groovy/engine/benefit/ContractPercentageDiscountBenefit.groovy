/*
 * Applies a percentage discount and then caps its total against a per-customer allowance. The
 * allowance comes from a customer property named by the "balance" attribute, or else from the
 * customer's limited-benefit map keyed by benefit number. process runs the parent calculation,
 * then processBalances spends the allowance across the resulting applies in list order, shrinking
 * the first one that exceeds what is left and zeroing every later one. It then writes the
 * remainder back to the customer. getBenefitSet returns no items once that allowance is used up.
 */
package engine.benefit

import catalog.Customer
import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import groovy.transform.CompileStatic

import java.util.logging.Level
import java.util.logging.Logger

@CompileStatic
class ContractPercentageDiscountBenefit extends PercentageDiscountBenefit {
    private static final transient Logger log = Logger.getLogger('engine.benefit.ContractPercentageDiscountBenefit')
    static final String BALANCE_NOT_USED = ""

    ContractPercentageDiscountBenefit() {
        benefitType = "ContractPercentageDiscount"
    }

    private Customer getCustomer(Ticket ticket){
        // Picks the first value of the ticket's customer map, or null when the map is empty.
        return ticket.customers.values().with { it.isEmpty() ? null : it.first() } as Customer
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        List ret = super.process(ticket)

        //nos saltea limites, pero igual calcula el beneficio
        if (ticket.hasToIgnoreLimits) return ret

        // Only reached when the ticket does not ignore limits; otherwise the parent's applies are
        // returned uncapped.
        ret = processBalances(ret, ticket)
        
            
        ret
    }

    List<BenefitApply> processBalances(List<BenefitApply> ret, Ticket ticket){
        String balanceField = (additionalAttributes.containsKey("balance") ? additionalAttributes['balance'] : BALANCE_NOT_USED) as String
        // With no limit and no balance attribute, nothing caps the discount.
        if (!hasLimit && balanceField == BALANCE_NOT_USED){
            log.fine("<-Beneficio no limitado")
            return ret
        }
            
        
        
        Customer customer = getCustomer(ticket)

        //si es que ese beneficio está acumulado para ese customer, controlar.
        if (customer != null &&  (customer._limitedBenefits.containsKey(benefitNumber) || (balanceField != BALANCE_NOT_USED && customer.getProperties().containsKey(balanceField)) )){
            //controlar limite actual
            Double limitVal = 0

            // A configured balance property takes priority over the limited-benefit map entry.
            if (balanceField != BALANCE_NOT_USED){
                limitVal = customer.getProperties()[balanceField] as Double                
            }else{
                limitVal = customer._limitedBenefits[benefitNumber] as Double
            }

            // A negative stored allowance is treated as zero, so every apply with a positive
            // valueWithTaxes is reduced to zero.
            if (limitVal < 0) limitVal = 0

            if (log.isLoggable(Level.FINE))
                log.fine("limite actual=${limitVal}")

            //marcar los beneficios como limitados
            ret.forEach {
                // Example: an allowance of 150 and two applies of 100 each. The first fits and
                // leaves 50. The second gets ratio 0.5, so its value is halved, its valueWithTaxes
                // becomes 50 and the allowance ends at 0.
                if (limitVal >= it.valueWithTaxes) {
                    limitVal -= it.valueWithTaxes
                } else {
                    log.info("apply limitado[${this.benefitNumber}][${it.seq}][${it.valueWithTaxes} de ${limitVal}]")

                    // el descuento se reduce en la misma proporcion que el valor con impuestos
                    Double ratio = limitVal ? limitVal / it.valueWithTaxes : 0
                    it.value = it.value * ratio
                    it.valueWithTaxes = limitVal
                    limitVal = 0
                }
            }
            //asignar el nuevo nivel de limite, sea por balance o por benefit
            if (balanceField != BALANCE_NOT_USED)
                // The remainder is stored back on the customer, so later processing for that
                // customer starts from the reduced amount.
                customer.setProperty(balanceField, limitVal)
            else
                customer._limitedBenefits[benefitNumber] = limitVal

                if (log.isLoggable(Level.FINE))
                log.fine("limite final=${limitVal}")

        } else {
            log.severe("beneficio limitado pero sin cliente o estado actual del limite, no se otorga")

            // A limited benefit with no customer, or no stored allowance, is withdrawn entirely
            // rather than granted uncapped.
            return []
        }

        ret
    }


    /**
     * Busca los items que tienen un beneficio q impacte en mi customer
     */
    @Override
    Collection<Item> getBenefitSet(Ticket ticket) {
        Collection<Item> res = []

        Customer customer = getCustomer(ticket)

        // si es que tiene limite (por la via antigua), controlar el balance
        String balanceField = (additionalAttributes.containsKey("balance") ? additionalAttributes['balance'] : BALANCE_NOT_USED) as String
        // Limit-map check: applies only without a balance attribute, and blocks the benefit once
        // the stored value is zero or below.
        if (balanceField == BALANCE_NOT_USED && customer && customer._limitedBenefits.containsKey(benefitNumber) && customer._limitedBenefits[benefitNumber] <= 0) {
            if (log.isLoggable(Level.INFO))
                log.info("limite por cliente alcanzado.${benefitNumber}")
            return res
        }

        // With a balance attribute, a missing property blocks the benefit just like an exhausted
        // one; with no customer, the parent decides.
        if (balanceField != BALANCE_NOT_USED && customer && (!customer.getProperties().containsKey(balanceField) || customer.getProperties()[balanceField] as Double <= 0)) {
            if (log.isLoggable(Level.INFO))
                log.info("balance por cliente alcanzado.${balanceField}")
            return res
        }

        return super.getBenefitSet(ticket)

    }

    /**
        si tiene limite que lo considere ilimitado.
     */
    @Override
    boolean ignoreLimits(){
        // Always answers true; this class applies its own cap in processBalances.
        return true
    }
}
