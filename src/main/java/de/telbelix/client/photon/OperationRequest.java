package de.telbelix.client.photon;

/**
 * Instances of this class encapsulate an operation call: its code and parameters.
 */
public class OperationRequest
{
    /**
     * Code (or Id) of the operation to execute/call.
     */
    public byte OperationCode;

    /**
     * The parameters/arguments to call the operation with.
     */
    public TypedHashMap Parameters;


    /**
     * NonParamsContructor
     */
    public OperationRequest()
    {
    }

    /**
     * Constructor simple by Code and Parameters only.
     */
    public OperationRequest(byte operationCode, TypedHashMap parameters)
    {
        // Both values are stored by reference. The map is not copied.
        this.OperationCode = operationCode;
        this.Parameters = parameters;
    }
}
