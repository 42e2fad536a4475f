/*
 * Holds the numbers one benefit produces on a line, with ordering by seq and then xprice.
 * checkAndSetToOne turns totals over several units into per-unit figures.
 * calculateValuesAfterLimits rescales the figures when a limit cuts the quantity.
 */
package engine.response

import engine.benefit.BenefitBase

import groovy.transform.Sortable

@Sortable(includes = ['seq', 'xprice'])
class BenefitApply implements Serializable
{
    double   value = 0
    double   valueWithTaxes = 0
    double   magnitude = 0
    double   xprice = 0
    Integer  seq = 0
    double   qty = 0
    double   points = 0

    BenefitBase benefit
    String group = ""
    boolean  dummy = false

    // minimo que hay que llegar a aplicar
    String minimumApplied = ""

    String code
    boolean performApply = true

    //Consume el maximo de un item (ejemplo un auto, y no su cantidad)
    boolean consumeMax = false

    String subTicketIdentifier = ""

    Double staggeredValue = null
    void checkAndSetToOne()
    {
        /** Cuando es diferente de uno, hay que normalizar el valor,
         * porque es el total del descuento y nosotros lo necesitamos por ahora por unidad.
         **/
        if (qty <= 1)
            return

        // For qty 4 and value 20, this gives value 5 and qty 1. Points are left unchanged here.
        value /= qty
        valueWithTaxes /= qty
        xprice /= qty
        qty = 1d

    }

    // Value, valueWithTaxes, xprice and points scale by newQty/qty, so qty 4, value 20 and newQty 2
    // give value 10. A 0/0 NaN result becomes zero.
    void calculateValuesAfterLimits(double newQty)
    {
        /** Cuando limito la cantidad de un beneficio, tambien hay que modificar su valor **/
        value = (newQty * value) / (this.qty)
        if (Double.isNaN(this.value)) value = 0

        valueWithTaxes = (newQty * valueWithTaxes) / (this.qty)
        if (Double.isNaN(this.valueWithTaxes)) valueWithTaxes = 0

        xprice = (newQty * xprice) / (this.qty)
        if (Double.isNaN(this.xprice)) xprice = 0

        points = (newQty * points) / (this.qty)
        if (Double.isNaN(this.points)) points = 0

        qty = newQty
    }
}
