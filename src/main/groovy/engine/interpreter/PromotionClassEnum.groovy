/* The promotion kinds a promotion's className attribute names. */
package engine.interpreter

enum PromotionClassEnum {
    MODULAR_PROMOTION_CLASS('Modular'),
    CONDITION_X_COMBO_PROMOTION_CLASS('ConditionXCombo'),
    HARDCODED_PROMOTION('Hardcoded')

    final String value

    PromotionClassEnum(String value) {
        this.value = value
    }

    /**
     * Maps each className text to its constant, for example 'Modular' to MODULAR_PROMOTION_CLASS;
     * the map is rebuilt on each call.
     */
    static Map<String, PromotionClassEnum> getPromotionClasses() {
        values().collectEntries { [(it.value): it] }
    }
}
