/*
 * Engine settings: engine.properties from the classpath, overridden by system properties of the
 * same name, and the rounding and formatting of amounts.
 */
package cache

import java.math.RoundingMode

class Configuration {
    static boolean promotionCacheMode = false
    static int decimals = 2
    private static Properties settings

    static String get(String key) {
        if (settings == null) {
            Properties p = new Properties()
            Configuration.getResourceAsStream('/engine.properties')?.withCloseable { p.load(it) }
            settings = p
        }
        System.getProperty(key, settings.getProperty(key))
    }

    private static BigDecimal scaled(double value) {
        BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP)
    }

    static double roundDecimal(double value) {
        scaled(value).doubleValue()
    }

    static String format(double value) {
        scaled(value).toPlainString()
    }
}
