/*
 * Holds one message between two player ids, with a subject, a body, an int state and a creation
 * date, all set through the constructor or the setters. Instances order themselves through
 * compareTo, by state and then by date, so a sorted collection of them groups messages by state.
 * The class is Serializable, and its fields are primitives, String and Date.
 */
package com.norrato.cribbage.model;

import java.io.Serializable;
import java.util.Date;

public class PrivateMessage implements Comparable<PrivateMessage>,Serializable {

    private long messageId;
    private long fromPlayerId;
    private long toPlayerId;

    private String subject;
    private String message;

    private int state;
    private Date createDate;

    public PrivateMessage(long messageId, long fromPlayerId, long toPlayerId, String subject, String message, int state,
                          Date createDate) {
        this.messageId = messageId;
        this.fromPlayerId = fromPlayerId;
        this.toPlayerId = toPlayerId;
        this.subject = subject;
        this.message = message;
        this.state = state;
        this.createDate = createDate;
    }

    /**
     * Lower state sorts first, so state 1 against state 3 gives 1 - 3 = -2. For equal states the
     * arguments are swapped in the date comparison, which puts later createDate values first. Within
     * a state, messages without a createDate sort after dated ones. If pm is null, this returns -1.
     */
    @Override
    public int compareTo(PrivateMessage pm) {
        if (pm == null) {
            return -1;
        }
        if (pm.getState() != getState()) {
            return getState() - pm.getState();
        }
        // The arguments are swapped in this call: with this at 10:00 and pm at 09:00 the result is
        // positive, so this sorts after pm.
        if (pm.getCreateDate() != null && getCreateDate() != null) {
            return pm.getCreateDate().compareTo(getCreateDate());
        }
        // This line is reached only when at least one date is null, so the reference test is true
        // only when both are null. For example, this undated and pm dated gives 1.
        return pm.getCreateDate() == getCreateDate() ? 0 : (getCreateDate() == null ? 1 : -1);
    }

    public Date getCreateDate() {
        return createDate;
    }

    public long getFromPlayerId() {
        return fromPlayerId;
    }

    public String getMessage() {
        return message;
    }

    public long getMessageId() {
        return messageId;
    }

    public int getState() {
        return state;
    }

    public String getSubject() {
        return subject;
    }

    public long getToPlayerId() {
        return toPlayerId;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setFromPlayerId(long fromPlayerId) {
        this.fromPlayerId = fromPlayerId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setToPlayerId(long toPlayerId) {
        this.toPlayerId = toPlayerId;
    }

    @Override
    public String toString() {
        // Builds one colon-separated line from every field, including the full message body; a
        // null createDate prints as null.
        return "PrivateMessage:ID:" + messageId + ":fromPlayerId:" + fromPlayerId + ":toPlayerId:" + toPlayerId
                + ":subject:" + subject + ":message:" + message + ":state:" + state + ":createDate:" + createDate;
    }
}
