/* Values of a promotion's suggest attribute. */
package enums

enum SuggestType {
    not, yes
}
