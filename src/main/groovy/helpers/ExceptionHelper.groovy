/* Formats exceptions for the log. */
package helpers

class ExceptionHelper {
    static String stacktrace(Throwable ex) {
        StringWriter sw = new StringWriter()
        ex.printStackTrace(new PrintWriter(sw))
        sw.toString()
    }
}
