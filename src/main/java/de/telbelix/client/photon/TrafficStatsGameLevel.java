package de.telbelix.client.photon;

/**
 * Traffic/data levels in user messages, bytes and Send/Dispatch frequency.
 * 
 * <p>
 * ByteCounts use: operationByteCount + resultByteCount + eventByteCount.
 * </p>
 * 
 * 
 */
public class TrafficStatsGameLevel
{
	private int operationByteCount = 0;
    private int operationCount = 0;
	private int resultByteCount = 0;
    private int resultCount = 0;
	private int eventByteCount = 0;
    private int eventCount = 0;
    
    private int longestOpResponseCallback = 0;
    private int longestOpResponseCallbackOpCode = 0;
    private int longestEventCallback = 0;
    private int longestEventCallbackCode = 0;
 
    private int longestDeltaBetweenDispatching = 0; 
    private double longestDeltaBetweenSending = 0d;
    
    private int timeOfLastDispatchCall;
    private double timeOfLastSendCall;
    
	private int dispatchCalls = 0;
	private int sendOutgoingCommandsCalls = 0;
	
	/**
	 * Counted game Event responses in bytes.
	 */
	public int getEventByteCount() {
		return eventByteCount;
	}
	
	private void setEventByteCount(int eventByteCount) {
		this.eventByteCount = eventByteCount;
	}

	public int getEventCount() {
		return eventCount;
	}
	
	private void setEventCount(int eventCount) {
		this.eventCount = eventCount;
	}
	
	/**
	 * Longest time in millisecounds for a callback to <b>client implemented:<br/>
	 * <code>OperationResponse(OperationResponse operationResponse)</code></b>
	 */		
	public int getLongestOpResponseCallback() {
		return longestOpResponseCallback;
	}
	
	private void setLongestOpResponseCallback(int longestOpResponseCallback) {
		this.longestOpResponseCallback = longestOpResponseCallback;
	}

	/**
	 * Opcode for longest time in millisecounds for a callback to <b>client implemented:<br/>
	 * <code>OperationResponse(OperationResponse operationResponse)</code></b>
	 */	
	public int getLongestOpResponseCallbackOpCode() {
		return longestOpResponseCallbackOpCode;
	}
	
	private void setLongestOpResponseCallbackOpCode(
			int longestOpResponseCallbackOpCode) {
		this.longestOpResponseCallbackOpCode = longestOpResponseCallbackOpCode;
	}

	/**
	 * Longest time in millisecounds for a callback to <b>client implemented:<br/>
	 * <code>OnEvent(OperationResponse operationResponse)</code></b>
	 */		
	public int getLongestEventCallback() {
		return longestEventCallback;
	}
	
	private void setLongestEventCallback(int longestEventCallback) {
		this.longestEventCallback = longestEventCallback;
	}

	/**
	 * Opcode for longest time in millisecounds for a callback to <b>client implemented:<br/>
	 * <code>OnEvent(OperationResponse operationResponse)</code></b>
	 */		public int getLongestEventCallbackCode() {
		return longestEventCallbackCode;
	}
	
	private void setLongestEventCallbackCode(int longestEventCallbackCode) {
		this.longestEventCallbackCode = longestEventCallbackCode;
	}
		
	/**
	 * Longest time in millisecounds between DispatchIncomingCommands() calls.
	 */
	public int getLongestDeltaBetweenDispatching() {
		return longestDeltaBetweenDispatching;
	}
	
	private void setLongestDeltaBetweenDispatching(
			int longestDeltaBetweenDispatching) {
		this.longestDeltaBetweenDispatching = longestDeltaBetweenDispatching;
	}

	/**
	 * Longest time in millisecounds between SendOutgoingCommands() calls.
	 */
	public double getLongestDeltaBetweenSending() {
		return longestDeltaBetweenSending;
	}
	

	/**
	 * Public, but it only ever raises the stored maximum. A smaller value is ignored.
	 */
	public void setLongestDeltaBetweenSending(
            double value) {
        if (value > this.longestDeltaBetweenSending)
            this.longestDeltaBetweenSending = value;
    }
	
	/**
	 * Number of DispatchIncomingCommands() calls.
	 */
	public int getDispatchCalls() {
		return dispatchCalls;
	}
	
	private void setDispatchCalls(int dispatchCalls) {
		this.dispatchCalls = dispatchCalls;
	}

	/**
	 * Number of SendOutgoingCommands() calls.
	 */
	public int getSendOutgoingCommandsCalls() {
		return sendOutgoingCommandsCalls;
	}
	
	private void setSendOutgoingCommandsCalls(int sendOutgoingCommandsCalls) {
		this.sendOutgoingCommandsCalls = sendOutgoingCommandsCalls;
	}
	
	
	public TrafficStatsGameLevel()
	{
		// The send timer starts at construction, so the first SendOutgoingCommandsCalled measures
		// the time since this object was made.
		timeOfLastSendCall = TimeUtilities.GetCurrentMilliseconds();
	}

	public int getOperationByteCount() {
		return operationByteCount;
	}
	
	private void setOperationByteCount(int operationByteCount) {
		this.operationByteCount = operationByteCount;
	}

	public int getOperationCount() {
		return operationCount;
	}
	
	private void setOperationCount(int operationCount) {
		this.operationCount = operationCount;
	}
	
	public int getResultByteCount() {
		return resultByteCount;
	}
	
	private void setResultByteCount(int resultByteCount) {
		this.resultByteCount = resultByteCount;
	}
	
	public int getResultCount() {
		return resultCount;
	}
	
	private void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}

	/**
	 * Total size of all counted ingoing and outgoing bytes (as number).
	 */
	public int getTotalByteCount() {
		return this.operationByteCount + this.resultByteCount + this.eventByteCount;
	}

	/**
	 * Total Number of counted messages ingoing and outgoing. 
	 */
	public int TotalMessageCount()
	{
		return this.operationCount + this.resultCount + this.eventCount;
	}
	// Ingoing:
	
	/**
	 * Total size of all counted ingoing bytes (as number).
	 */
	public int TotalIncomingByteCount()
	{
		return this.resultByteCount + this.eventByteCount;
	}
	
	/**
	 * Total Number of counted messages ingoing. 
	 */
	public int TotalIncomingMessageCount()
	{
		return this.resultCount + this.eventCount;
	}
	
	/**
	 * Total size of all counted outging bytes (as number).
	 */
	public int TotalOutgoingByteCount()
	{
        return this.operationByteCount;
	}
	
	/**
	 * Total Number of counted messages outging. 
	 */
	public int TotalOutgoingMessageCount()
	{
        return this.operationCount;
	}

    /**
     * Counts an outgoing Operation
     * @param size
     */
    public void CountOperation(int size)
    {
        this.operationByteCount += size;
        this.operationCount++;
    }

    /**
     * Count an Operation Result
     * @param size
     */
    public void CountResult (int size)
    {
        this.resultByteCount += size;
        this.resultCount++;
    }


    /**
     * Count an Event
     * @param size
     */
    public void CountEvent(int size)
    {
        this.eventByteCount += size;
        this.eventCount++;
    }

    /**
     * Counts the milliseconds the app spend in the operation response callback.
     * @param time
     */
    public void TimeForResponseCallback(byte opCode,int time)
    {
        // Only a strictly longer time replaces the record, so on a tie the earlier code stays.
        if (time > this.longestOpResponseCallback)
        {
            this.longestOpResponseCallback = time;
            // The byte is widened with its sign, so opcode 200 is stored as -56.
            this.longestOpResponseCallbackOpCode = opCode;
        }
    }

    /**
     * Counts the milliseconds the app spend in an event callback.
     * @param time
     */
    public void TimeForEventCallback (byte eventCode, int time)
    {
        if (time > this.longestEventCallback)
        {
            this.longestEventCallback = time;
            // The byte is widened with its sign, the same as the opcode above.
            this.longestEventCallbackCode = eventCode;
        }
    }

    /**
     * Increments the calls of DispatchIncomingCommands. 
     */
    public void DispatchIncomingCommandsCalled()
    {
        // A value of 0 means there has been no earlier dispatch call, so the first call only
        // records the time.
        if (this.timeOfLastDispatchCall != 0)
        {
            // Both times are cast to int, so the delta stays right only while the two casts wrap
            // alike.
            int delta = (int)TimeUtilities.GetCurrentMilliseconds() - this.timeOfLastDispatchCall;
            if (delta > this.longestDeltaBetweenDispatching)
                this.longestDeltaBetweenDispatching = delta;
        }

        this.dispatchCalls++;
        this.timeOfLastDispatchCall = (int)TimeUtilities.GetCurrentMilliseconds();
    }
    
    /**
     * Increments the calls of SendOutgoingCommands. 
     */
    public void SendOutgoingCommandsCalled()
    {
        // Unlike dispatching, this is measured from construction on the first call, so it always
        // yields a delta.
        double delta = TimeUtilities.GetCurrentMilliseconds() - this.timeOfLastSendCall;
        if (delta > this.longestDeltaBetweenSending)
            this.longestDeltaBetweenSending = delta;

        this.sendOutgoingCommandsCalls++;
        this.timeOfLastSendCall =TimeUtilities.GetCurrentMilliseconds();
    }
    
    /**
     * Gives a moderate string representation of the current stats. 
     */
    public String ToString()
    {
    	// Named ToString, so it does not override Object.toString. It covers only the byte counts.
    	return "OperationByteCount: "+ this.operationByteCount + " ResultByteCount: " + this.resultByteCount + " EventByteCount: " + this.eventByteCount;
    }
    
    
    /**
     * Stringformats the properties: LongestDeltaBetweenSending, LongestDeltaBetweenDispatching, LongestEventCallback and LongestEventCallbackCode
     */
    public String ToStringVitalStats()
    {
    	// The callback times are printed as time=code followed by ms, for example 12=-56ms.
    	return "Longest delta between Send: "+this.longestDeltaBetweenSending+"ms Dispatch: "+this.longestDeltaBetweenDispatching+"ms.\n"+"Longest callback OnEv: "+this.longestEventCallback+"="+this.longestEventCallbackCode+"ms OnResp: "+this.longestOpResponseCallback+"="+this.longestOpResponseCallbackOpCode+"ms.\n"+"Calls of Send: "+this.sendOutgoingCommandsCalls+" Dispatch: "+this.dispatchCalls+".";
    }
    
    
}
