/*
 * Price lists read from the data file the pricelist.file setting names (CSV: list, item code,
 * price, sale price). Fills each item's list price from the ticket's price list, then applies a
 * lower sale price where one is set.
 */
package prices

import cache.Configuration

import catalog.Item
import catalog.Ticket

@Singleton(lazy = true, strict = false)
class PriceListManager {
    /** list -> item code -> [price, sale price or null] */
    Map<String, Map<String, List<Double>>> lists = [:]

    private PriceListManager() {
        String file = Configuration.get('pricelist.file')
        (PriceListManager.getResourceAsStream(file) ?: new FileInputStream(file)).withReader('UTF-8') { r ->
            r.eachLine { String line ->
                if (!line.trim() || line.startsWith('#')) return
                List<String> f = line.split(',', -1)*.trim()
                lists.computeIfAbsent(f[0]) { [:] }[f[1]] = [f[2] as Double, f.size() > 3 && f[3] ? f[3] as Double : null]
            }
        }
    }

    void fillPriceListTicket(Ticket ticket) {
        Map<String, List<Double>> list = lists[ticket.priceList]
        if (list == null) throw new IllegalArgumentException("Lista de precios desconocida: ${ticket.priceList}")
        ticket.items.values().each { Item item ->
            List<Double> prices = list[item.code]
            if (prices) {
                item.unitprice = prices[0]
                item.unitXPriceOriginal = prices[0]
                item.xprice = null
            }
        }
    }

    void processSalePrices(Ticket ticket) {
        Map<String, List<Double>> list = lists[ticket.priceList] ?: [:]
        ticket.items.values().each { Item item ->
            Double sale = list[item.code]?.getAt(1)
            if (sale != null && sale < item.unitprice) {
                item.unitprice = sale
                item.xprice = null
            }
        }
    }
}
