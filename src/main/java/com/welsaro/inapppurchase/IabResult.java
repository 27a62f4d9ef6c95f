/*
 * Appends the code's description once, at construction. For example, new IabResult(0, "Setup
 * successful.") reads "Setup successful. (response: 0:OK)". isSuccess tests only for code 0, and
 * isFailure is its negation.
 */
package com.welsaro.inapppurchase;

/**
 * Outcome of a billing operation: a store response code (0 is success) or one of IabHelper's own
 * negative codes, with a message that ends by naming the code.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() { return mResponse; }

    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
