/*
 * A common response base that carries an optional Result.
 */
package com.norsalio.sdk.mobile.service.commons.client.contracts;

public class BaseResponse {
    private Result Result;

    public Result getResult() {
        return Result;
    }

    /**
     * Returns -1 when no Result is set, so callers never get a null dereference here.
     */
    public int getResultCode() {
        if (Result != null) {
            return Result.getResultCode();
        }

        return -1;
    }

    public void setResult(Result result) {
        Result = result;
    }
}
