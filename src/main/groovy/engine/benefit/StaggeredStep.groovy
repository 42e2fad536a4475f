/* One step of a staggered benefit: applyValue holds from min to max (0: no top) of the unit. */
package engine.benefit

class StaggeredStep implements Serializable {
    String nro
    Double min
    Double max
    Double applyValue

    boolean contains(double amount) { amount >= min && (max == 0 || amount <= max) }
}
