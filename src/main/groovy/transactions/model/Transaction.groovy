/* A ticket as the console receives it, as JSON. */
package transactions.model

class Transaction {
    String type
    String key
    String store
    String pos
    String date
    String originalTransaction
    boolean limitSync
    double total
    List<Map<String, Object>> items = []
    List<Map<String, Object>> customers = []
    List<Map<String, Object>> coupons = []
    List<Map<String, Object>> loyaltycards = []
}
