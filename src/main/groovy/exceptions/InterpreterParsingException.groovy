/* A promotion XML that cannot be turned into Groovy source. */
package exceptions

class InterpreterParsingException extends RuntimeException {
    InterpreterParsingException(String message) {
        super(message)
    }
}
