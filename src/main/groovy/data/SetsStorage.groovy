/*
 * Value lists of element sets, parsed once: generated set code asks whether an element's value is
 * in the list written in the promotion. Numbers compare by value ("2" matches 2.0).
 */
package data

import java.util.concurrent.ConcurrentHashMap

class SetsStorage {
    private static final Map<String, Set<String>> lists = new ConcurrentHashMap<>()

    static String normalize(Object value) {
        String text = value?.toString()?.trim()
        text?.isBigDecimal() ? new BigDecimal(text).stripTrailingZeros().toPlainString() : text
    }

    static boolean contains(String list, Object value) {
        lists.computeIfAbsent(list) { String l -> l.split(',').collect { normalize(it) } as Set<String> }.contains(normalize(value))
    }
}
