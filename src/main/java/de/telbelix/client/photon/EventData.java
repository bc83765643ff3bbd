package de.telbelix.client.photon;

public class EventData 
{
    /**
     * Code for this event.
     * Identifies this type of event and any related content.
     */
    public Byte Code;

    /**
     * Parameters of this event.
     */
    public TypedHashMap Parameters;
    
    /// <summary>Initializes a new instance of the EventData class.</summary>
    public EventData(Byte code, TypedHashMap parameters)
    {
        Code = code;
        Parameters = parameters;
    }
    
    /// <summary>Initializes a new instance of the EventData class.</summary>
    public EventData()
    {
    }

    public Object get(Byte param_key)
    {
        return Parameters.get(param_key);
    }

    /// <summary>Returns a string with minimal information about this event.</summary>
    public String ToString()
    {
        return String.format( "Event %s.", Code.toString() );
    }

    /// <summary>Returns a string with detailed information about this event.</summary>
    public String ToStringFull()
    {
        return String.format( "Event %s: %s", Code, Parameters.toString() );
    }
}
