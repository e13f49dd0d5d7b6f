// Stand-in for the Swiss Ephemeris Java port's SwissephException: the unchecked error our
// stand-ins throw when libswe (Debian's C library, reached through JNA) can't be loaded or a
// transit search fails.
package swisseph;

public class SwissephException extends RuntimeException {
    public SwissephException(String message) {
        super(message);
    }

    public SwissephException(String message, Throwable cause) {
        super(message, cause);
    }
}
