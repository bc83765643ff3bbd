/*
 * Accumulates traffic counters for four command kinds (reliable, unreliable, fragment and
 * control), each with a count and a byte sum, plus totals for packets and for commands carried in
 * packets. The Count* methods raise a kind's count and its bytes together. The increase/add
 * methods and the setters change one field alone, so a count and its byte sum stay paired only if
 * callers use the matching Count* method. The totals are computed on each call rather than stored.
 * Packet bytes add a fixed per-packet header size that is set at construction.
 */
package de.telbelix.client.photon;

/**
 * Traffic/data levels in commands, bytes, package counts.
 * 
 * 
 */
public class TrafficStats
{
    /**
     * Per-kind command counts; TotalCommandCount adds all four together.
     */
    private int reliableCommandCount;
    private int unreliableCommandCount;
    private int fragmentCommandCount;
    private int controlCommandCount;
    private int totalPacketCount;
    private int totalCommandsInPackets;
    
    /**
     * Per-kind byte sums, built from whatever sizes callers pass in; TotalCommandBytes adds all
     * four together.
     */
    private int reliableCommandBytes;
    private int unreliableCommandBytes;
    private int fragmentCommandBytes;
    private int controlCommandBytes;

    /**
     * Bytes charged once for each packet on top of the command bytes; only TotalPacketBytes reads
     * it.
     */
    private int packageHeaderSize;
    
    public int getPackageHeaderSize() {
        return packageHeaderSize;
    }
    public void setPackageHeaderSize(int packageHeaderSize) {
        this.packageHeaderSize = packageHeaderSize;
    }
    public int getReliableCommandCount() {
        return reliableCommandCount;
    }
    public void setReliableCommandCount(int reliableCommandCount) {
        this.reliableCommandCount = reliableCommandCount;
    }
    public int getUnreliableCommandCount() {
        return unreliableCommandCount;
    }
    public void setUnreliableCommandCount(int unreliableCommandCount) {
        this.unreliableCommandCount = unreliableCommandCount;
    }
    public int getFragmentCommandCount() {
        return fragmentCommandCount;
    }
    public void setFragmentCommandCount(int fragmentCommandCount) {
        this.fragmentCommandCount = fragmentCommandCount;
    }
    public int getControlCommandCount() {
        return controlCommandCount;
    }
    public void increaseControlCommandCount() {
        controlCommandCount++;
    }
    public void setControlCommandCount(int controlCommandCount) {
        this.controlCommandCount = controlCommandCount;
    }
    public int getTotalPacketCount() {
        return totalPacketCount;
    }
    public void increaseTotalPacketCount() {
        totalPacketCount++;
    }
    public void setTotalPacketCount(int totalPacketCount) {
        this.totalPacketCount = totalPacketCount;
    }
    public int getTotalCommandsInPackets() {
        return totalCommandsInPackets;
    }
    /**
     * Lets one packet add several commands at once, while increaseTotalCommandsInPackets adds
     * exactly one.
     */
    public void addTotalCommandsInPackets(int n) {
        totalCommandsInPackets+=n;
    }
    public void increaseTotalCommandsInPackets() {
        totalCommandsInPackets++;
    }
    public void setTotalCommandsInPackets(int totalCommandsInPackets) {
        this.totalCommandsInPackets = totalCommandsInPackets;
    }
    public int getReliableCommandBytes() {
        return reliableCommandBytes;
    }
    public void setReliableCommandBytes(int reliableCommandBytes) {
        this.reliableCommandBytes = reliableCommandBytes;
    }
    public int getUnreliableCommandBytes() {
        return unreliableCommandBytes;
    }
    public void setUnreliableCommandBytes(int unreliableCommandBytes) {
        this.unreliableCommandBytes = unreliableCommandBytes;
    }
    public int getFragmentCommandBytes() {
        return fragmentCommandBytes;
    }
    public void setFragmentCommandBytes(int fragmentCommandBytes) {
        this.fragmentCommandBytes = fragmentCommandBytes;
    }
    public int getControlCommandBytes() {
        return controlCommandBytes;
    }
    /**
     * Adds to the byte sum without touching controlCommandCount; call increaseControlCommandCount
     * as well to get what CountControlCommand does in one call.
     */
    public void addControlCommandBytes(int controlCommandBytes) {
        this.controlCommandBytes+=controlCommandBytes;
    }    
    public void setControlCommandBytes(int controlCommandBytes) {
        this.controlCommandBytes = controlCommandBytes;
    }
    
    /**
     * Every counter starts at zero; only the header size is given.
     */
    public TrafficStats(int packageHeaderSize)
    {
        this.packageHeaderSize = packageHeaderSize;
    }
    
    public int TotalCommandCount()
    {
        return reliableCommandCount + unreliableCommandCount + fragmentCommandCount + controlCommandCount;
    }
  
    public int TotalCommandBytes()
    {
        return reliableCommandBytes + unreliableCommandBytes + fragmentCommandBytes + controlCommandBytes;
    }

    /**
     * Example: 3 packets with a header size of 12 and 100 command bytes give 100 + 3*12 = 136.
     */
    public int TotalPacketBytes()
    {
        return TotalCommandBytes() + totalPacketCount * packageHeaderSize;
    }
    
    /**
     * Each call adds one command and size bytes, so a size of zero still counts as a command.
     */
    public void CountControlCommand(int size)
    {
        controlCommandBytes += size;
        controlCommandCount++;
    }

    public void CountReliableOpCommand(int size)
    {
        reliableCommandBytes += size;
        reliableCommandCount++;
    }

    public void CountUnreliableOpCommand(int size)
    {
        unreliableCommandBytes += size;
        unreliableCommandCount++;
    }

    public void CountFragmentOpCommand(int size)
    {
        fragmentCommandBytes += size;
        fragmentCommandCount++;
    }
    
    /**
     * Reports the packet-level totals only, not the per-kind counts. Because the name is
     * capitalised, it does not override Object.toString, so string concatenation of this object
     * does not use it.
     */
    public String ToString()
    {
        return "TotalPacketBytes: "+this.TotalPacketBytes()+"\n"+"TotalCommandBytes: "+this.TotalCommandBytes()+"\n"+"TotalPacketCount: "+this.totalPacketCount+"\n"+"TotalCommandsInPackets: "+this.totalCommandsInPackets;
    }
}
