package com.brirenix.pool.util;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
    /**
     * Only 0 counts as success, so BAD_RESPONSE (-1) and every other store code are failures.
     */
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
}
