package com.norsalio.sdk.mobile.service.commons.client.contracts;

/**
 * Outcome of every call: 0 is success, any other code comes with a message.
 */
public class Result {
    private int ResultCode;
    private String ResultMessage;

    public int getResultCode() {
        return ResultCode;
    }

    public void setResultCode(int resultCode) {
        ResultCode = resultCode;
    }

    public String getResultMessage() {
        return ResultMessage;
    }

    public void setResultMessage(String resultMessage) {
        ResultMessage = resultMessage;
    }
}
