package quararix.freequery;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import quararix.QuararixException;

abstract public class LicenseChecker{
    /**
     * These fields are public and mutable, so any holder of a checker can change them.
     */
    public boolean enabled;
    public Map<String, Integer> counts;

    /**
     * Returns false instead of throwing when close fails, so callers can ignore cleanup errors. A
     * null stream is not handled and raises NullPointerException.
     */
    public boolean closeStream(InputStream is) {
        try {
            is.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Subclasses may replace the exception type and error code used for license failures. The
     * default is QuararixException with LICENSE_ERROR.
     */
    protected Class exceptionClass = QuararixException.class;
    protected Object errorCode = FreeQueryErrorCode.LICENSE_ERROR;
}
