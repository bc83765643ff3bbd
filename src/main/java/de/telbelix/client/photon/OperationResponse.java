package de.telbelix.client.photon;

/**
 * Result of one operation: its code, a return code, an optional debug message and parameters.
 */
public class OperationResponse
{
    /**
     * Contains the operationCode, which is being returned by OpResponse.
     */
    public  byte OperationCode;

    /**
     * Contains the returnCode, which is being returned by OpResponse.
     */
    public short ReturnCode;

    /**
     * Contains the debugMessage, which might be set by OpResponse.
     */
    public String DebugMessage;

    /**
     * Contains the response parameters, which are usually being returned by OpResponse.
     */
    public TypedHashMap Parameters;


    public OperationResponse(byte OperationCode, short ReturnCode, String DebugMessage, TypedHashMap Parameters)
    {
        this.OperationCode = OperationCode;
        this.ReturnCode = ReturnCode;
        this.DebugMessage = DebugMessage;
        this.Parameters = Parameters;
    }

    public OperationResponse()
    {
    }

    public Object get(Byte key)
    {
        // Throws NullPointerException while Parameters is null, for example after the no-argument
        // constructor.
        return Parameters.get(key);
    }

    /**
     * Capitalised, so it does not override Object.toString.
     */
    public String ToString()
    {
        return String.format("OperationResponse %d: ReturnCode: %d.", this.OperationCode, this.ReturnCode);
    }

    public String ToStringFull()
    {
        // Indexed arguments print the debug message (4) before the parameters (3). Parameters must
        // be non-null.
        return String.format("OperationResponse %1$d: ReturnCode: %2$d (%4$s). Parameters: %3$s", this.OperationCode, this.ReturnCode, this.Parameters.toString(), this.DebugMessage);
    }
}
