/*
 * Holds the state of one channel of a sequenced command protocol: four NCommand lists (incoming or
 * outgoing, reliable or unreliable) and a sequence counter for each. The getters return the live
 * lists, so whoever adds incoming commands must also set the matching public flag. sortIfNeeded
 * then trims the unreliable list and sorts both incoming lists by NCommand's natural ordering. The
 * contains methods rely on that ordering: while a flag is clear they stop at the first larger
 * number, which is only correct if the ordering is ascending by sequence number. Outgoing counters
 * are pre-incremented, so the first number handed out is 1.
 */
package de.telbelix.client.photon;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class EnetChannel {
    public boolean m_incomingReliableCommandsListNeedsSort; // true if the list needs sorting
    private int m_incomingReliableSequenceNumber;
    public boolean m_incomingUnreliableCommandsListNeedSort;
    private int m_incomingUnreliableSequenceNumber;
    private int m_outgoingReliableSequenceNumber;
    private int m_outgoingUnreliableSequenceNumber;

    /**
     * Stored for callers only and not used by this class.
     */
    private int m_commandBufferSize;
    private byte m_channelNumber;
    private List m_incomingReliableCommandsList;
    private List m_incomingUnreliableCommandsList;

    private List m_outgoingReliableCommandsList;
    private List m_outgoingUnreliableCommandsList;
    
    
    public EnetChannel(byte channelNumber, int commandBufferSize) {
        m_commandBufferSize = commandBufferSize;
        m_channelNumber = channelNumber;
        m_incomingReliableCommandsList = new LinkedList();
        m_incomingUnreliableCommandsList = new LinkedList();
        m_outgoingReliableCommandsList = new LinkedList();
        m_outgoingUnreliableCommandsList = new LinkedList();
    }
    
    public void sortIfNeeded(int limit) {
        if (m_incomingReliableCommandsListNeedsSort)
        {
            // The flag is cleared even when the list has one or no entries, because such a list is
            // already in order.
            m_incomingReliableCommandsListNeedsSort = false;
            if (m_incomingReliableCommandsList.size() > 1)
            {
                Collections.sort(m_incomingReliableCommandsList);
            }
        }
        if (this.m_incomingUnreliableCommandsListNeedSort)
        {
            this.m_incomingUnreliableCommandsListNeedSort = false;
            if (this.m_incomingUnreliableCommandsList.size() > 1)
            {
                // drop the oldest entries beyond the limit
                if (limit > 0) {
                    // Trimming runs before sorting, so remove(0) drops the entries inserted
                    // earliest, not the lowest numbers. For size 7 and limit 5, amount is 2 and
                    // the first two are removed. A limit of zero or less, or a size at or below
                    // the limit, removes nothing.
                    int amount = this.m_incomingUnreliableCommandsList.size() - limit;
                    while (amount-- > 0) {
                        this.m_incomingUnreliableCommandsList.remove(0);
                    }
                }
                // The sort happens after trimming, so only the surviving entries are ordered.
                Collections.sort(this.m_incomingUnreliableCommandsList);
            }
        }
    }
    
    public boolean containsUnreliableSequenceNumber(int usn) {
        // While the list may be unsorted, every entry has to be checked.
        if (this.m_incomingUnreliableCommandsListNeedSort) {
            for (Iterator it = this.m_incomingUnreliableCommandsList.iterator(); it.hasNext();) {
                NCommand nc = (NCommand)it.next();
                if (nc.m_unreliableSequenceNumber == usn) 
                    return true;
            }
        }
        else {
            // list is sorted, so the search can stop early
            for (Iterator it = this.m_incomingUnreliableCommandsList.iterator(); it.hasNext();) {
                NCommand nc = (NCommand)it.next();
                if (nc.m_unreliableSequenceNumber == usn) 
                    return true;
                else if (nc.m_unreliableSequenceNumber > usn) 
                    return false;
            }
        }
        return false;
    }
    
    /**
     * A full scan that does not depend on sort state and returns the first match, or null.
     */
    public NCommand fetchUnreliableSequenceNumber(int usn) {
        for (Iterator it = this.m_incomingUnreliableCommandsList.iterator(); it.hasNext();) {
            NCommand nc = (NCommand)it.next();
            if (nc.m_unreliableSequenceNumber == usn) 
                return nc;
        }
        return null;
    }  
    
    /**
     * In the sorted branch, searching 4 in the list 3, 5, 8 stops at 5 and returns false.
     */
    public boolean containsReliableSequenceNumber(int rsn) {
        if (m_incomingReliableCommandsListNeedsSort) {
            for (Iterator it = m_incomingReliableCommandsList.iterator(); it.hasNext();) {
                NCommand nc = (NCommand)it.next();
                if (nc.m_reliableSequenceNumber == rsn) 
                    return true;
            }
        }
        else {
            for (Iterator it = m_incomingReliableCommandsList.iterator(); it.hasNext();) {
                NCommand nc = (NCommand)it.next();
                if (nc.m_reliableSequenceNumber == rsn) 
                    return true;
                else if (nc.m_reliableSequenceNumber > rsn) 
                    return false;
            }
        }
        return false;
    }
    
    /**
     * Like the unreliable fetch, this returns the first command with the number, or null.
     */
    public NCommand fetchReliableSequenceNumber(int rsn) {
        for (Iterator it = m_incomingReliableCommandsList.iterator(); it.hasNext();) {
            NCommand nc = (NCommand)it.next();
            if (nc.m_reliableSequenceNumber == rsn) 
                return nc;
        }
        return null;
    }
    
    /**
     * Only the lists are emptied. The sequence counters and flags keep their values.
     */
    public void clearAll() {
        this.m_incomingReliableCommandsList.clear();
        this.m_incomingUnreliableCommandsList.clear();
        this.m_outgoingReliableCommandsList.clear();
        this.m_outgoingUnreliableCommandsList.clear();
    }

    public byte getChannelNumber() {
        return m_channelNumber;
    }

    public int getCommandBufferSize() {
        return m_commandBufferSize;
    }

    public List getIncomingReliableCommandsList() {
        return m_incomingReliableCommandsList;
    }

    public List getIncomingUnreliableCommandsList() {
        return m_incomingUnreliableCommandsList;
    }

    public List getOutgoingReliableCommandsList() {
        return m_outgoingReliableCommandsList;
    }

    public List getOutgoingUnreliableCommandsList() {
        return m_outgoingUnreliableCommandsList;
    }

    public int getIncomingReliableSequenceNumber()
    {
        return m_incomingReliableSequenceNumber;
    }

    public int getIncomingUnreliableSequenceNumber()
    {
        return m_incomingUnreliableSequenceNumber;
    }

    public int getOutgoingReliableSequenceNumber()
    {
        return m_outgoingReliableSequenceNumber;
    }

    public int nextOutgoingReliableSequenceNumber()
    {
        // Starting from 0, the first call returns 1, and the matching getter then also reports 1.
        return ++m_outgoingReliableSequenceNumber;
    }

    public int getOutgoingUnreliableSequenceNumber()
    {
        return m_outgoingUnreliableSequenceNumber;
    }

    public int nextOutgoingUnreliableSequenceNumber()
    {
        return ++m_outgoingUnreliableSequenceNumber;
    }

    public void setIncomingReliableSequenceNumber(int value) {
        // Stored as given, with no ordering check against the current value.
        m_incomingReliableSequenceNumber = value;
    }

    public void setIncomingUnreliableSequenceNumber(int value) {
        m_incomingUnreliableSequenceNumber = value;
    }
}
