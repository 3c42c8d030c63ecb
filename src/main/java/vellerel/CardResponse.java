package vellerel;

import util.HexUtils;
import util.Log2;
import types.ErrorCode;
import x5.ResponseStatus;

/**
 * Encapsulates a device response: payload followed by a two-byte status word.
 *
 */
public final class CardResponse
{
    private static final String TAG = "VellerelResponse";

    private String payloadHex;

    private String statusWord;

    private byte[] rawData;


    /**
     * Creates a new response.
     *
     * @param data response from the device.
     * @throws InvalidResponseException thrown if the response is null or shorter than two bytes.
     */
    public CardResponse(final byte[] data) throws InvalidResponseException
    {
        // The status word takes the last two bytes, so shorter input is rejected before any
        // indexing.
        if (data == null || data.length < 2)
        {
            Log2.log(TAG,"");
            throw new InvalidResponseException("Invalid data");
        }

        final byte[] status = new byte[2];

        // With exactly two bytes there is no payload, and rawData and payloadHex stay null rather
        // than empty. For {0x01, 0x90, 0x00} the payload is the single byte 0x01.
        if(data.length > 2)
        {
            rawData = new byte[data.length - 2];
            System.arraycopy(data, 0, rawData, 0, data.length - 2);
            payloadHex = HexUtils.toHex(rawData);
        }

        // The status word is always the final two bytes, whatever the payload length.
        status[0] = data[data.length - 2];
        status[1] = data[data.length - 1];

        statusWord = HexUtils.toHex(status);
    }



    public String getPayloadHex() {
        return payloadHex;
    }


    public byte[] getRawData()
    {
        return rawData;
    }

    /**
     * Maps the status word (last two bytes of the response) to an error code.
     *
     * @return the error code.
     */
    public ErrorCode getStatus()
    {
        return ErrorCode.fromStatusWord(getStatusWord());
    }


    /**
     * Returns the status word as a hex string.
     *
     * @return the status word as a hex string.
     */
    public String getStatusWord() {
        return statusWord;
    }


    /**
     * Returns the transaction status.
     *
     * @return the transaction status.
     */
    public ResponseStatus getResponseStatus()
    {
        // String.equals is case-sensitive, so this matches only an upper-case hex status word.
        if ("9000".equals(getStatusWord()))
        {
            return ResponseStatus.Success;
        }
        else if ("63F2".equals(getStatusWord()))
        {
            return ResponseStatus.Suspended;
        }
        else
        {
            return ResponseStatus.Error;
        }
    }
}
