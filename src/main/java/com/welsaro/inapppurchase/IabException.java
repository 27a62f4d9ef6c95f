/*
 * Checked exception that carries an IabResult, so a caller can read the response code and message
 * that caused it. Its message is taken from that result, and it can also hold an underlying cause.
 */
package com.welsaro.inapppurchase;

public class IabException extends Exception {
    /**
     * Set once by the two-argument constructor; every other constructor chains to it.
     */
    IabResult result;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabResult getResult() { return result;}

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * r must be non-null, because its getMessage() supplies the exception message before the field
     * is set.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
}
