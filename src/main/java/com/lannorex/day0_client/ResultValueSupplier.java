/*
 * Defers one of five replies on a stored Flutter result until produce is called. Kind 0 goes to
 * FieldKeyStorePlugin.replyCancelled, and kinds 1 to 3 go to FieldKeyAuthenticationCallback's
 * failed, invalidated and unavailable replies. Any other kind goes to failedAfterSuccess, and
 * produce returns whatever that method returns.
 */
package com.lannorex.day0_client;

import functions.Producer;

import io.flutter.plugin.common.MethodChannel;

public final class ResultValueSupplier implements Producer {
    public final int kind;

    public ResultValueSupplier(MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }
    public final MethodChannel.Result result;

    @Override
    public final Object produce() {
        switch (kind) {
            case 0:
                return FieldKeyStorePlugin.replyCancelled(this.result);
            case 1:
                return FieldKeyAuthenticationCallback.failedReply(this.result);
            case 2:
                return FieldKeyAuthenticationCallback.invalidatedReply(this.result);
            case 3:
                return FieldKeyAuthenticationCallback.unavailableReply(this.result);
            default:
                return FieldKeyAuthenticationCallback.failedAfterSuccess(this.result);
        }
    }
}
