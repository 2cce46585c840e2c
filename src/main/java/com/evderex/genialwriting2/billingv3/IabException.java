/*
 * Wraps an IabResult in a checked exception so billing failures can be thrown and caught; every
 * constructor funnels into the (result, cause) one, which takes the exception message from the
 * result.
 */
package com.evderex.genialwriting2.billingv3;

public final class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() { return mResult; };
}
