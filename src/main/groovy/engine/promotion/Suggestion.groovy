/* What a promotion suggests for a ticket: its descriptor and the elements it would use. */
package engine.promotion

import catalog.Ticket

class Suggestion {
    String descriptorForSuggestion
    Ticket ticket
}
