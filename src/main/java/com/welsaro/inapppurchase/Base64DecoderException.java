/*
 * Checked exception that signals a failure while decoding Base64 input.
 */
package com.welsaro.inapppurchase;

public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
    }

    public Base64DecoderException(String msg) {
        super(msg);
    }
}
