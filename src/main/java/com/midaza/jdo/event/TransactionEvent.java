/*
 * Reports a transaction step on a PersistenceManager, which is the event source. Each type code
 * joins one action bit (begin, begun, commit, checkpoint, rollback or rolledback) with optional
 * modifier bits for verify, success or failure, and toString decodes both parts.
 */
package com.midaza.jdo.event;

import java.util.EventObject;

import javax.jdo.PersistenceManager;

public class TransactionEvent
    extends EventObject
{
    private static final int    _BEGIN        = 0x01;
    private static final int    _BEGUN        = 0x02;
    private static final int    COMMIT        = 0x04;
    private static final int    CHECKPOINT    = 0x08;
    private static final int    _ROLLBACK     = 0x10;
    private static final int    _ROLLEDBACK   = 0x20;

    private static final int    FAILED        = 0x40;
    private static final int    SUCCEEDED     = 0x80;
    private static final int    VERIFY        = 0x100;

    /**
     * toString masks these modifier bits off so that the remaining bits select the action word.
     */
    private static final int    MODIFIERS     = FAILED | SUCCEEDED | VERIFY;

    public static final int    BEGIN             = _BEGIN;
    public static final int    BEGUN             = _BEGUN;
    /**
     * Every public commit and checkpoint code carries a modifier, so COMMIT and CHECKPOINT alone
     * are never exposed.
     */
    public static final int    COMMITTED         = COMMIT | SUCCEEDED;
    public static final int    COMMIT_FAILED     = COMMIT | FAILED;
    public static final int    COMMIT_VERIFY     = COMMIT | VERIFY;
    public static final int    CHECKPOINT_VERIFY = CHECKPOINT | VERIFY;
    public static final int    CHECKPOINTED      = CHECKPOINT | SUCCEEDED;
    public static final int    CHECKPOINT_FAILED = CHECKPOINT | FAILED;
    public static final int    ROLLBACK          = _ROLLBACK;
    public static final int    ROLLEDBACK        = _ROLLEDBACK;

    private int        eventType;

    public TransactionEvent(PersistenceManager source, int eventType)
    {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType()
    {
        return eventType;
    }

    public PersistenceManager getPersistenceManager()
    {
        return (PersistenceManager)getSource();
    }

    public String toString()
    {
        String          des   = "";

        // For COMMIT_FAILED, 0x04 | 0x40 = 0x44 masks to 0x04 and yields "commit "; a code with
        // two action bits matches no case and gets no word.
        switch (eventType & (~MODIFIERS))
        {
        case BEGIN:
            des = "begin ";
            break;

        case BEGUN:
            des = "begun ";
            break;

        case COMMIT:
            des = "commit ";
            break;

        case CHECKPOINT:
            des = "checkpoint ";
            break;

        case _ROLLBACK:
            des = "rollback ";
            break;

        case _ROLLEDBACK:
            des = "rolledback ";
            break;
        }

        // COMMIT_VERIFY (0x104) therefore prints as "verify commit " followed by the manager.
        if ((eventType & VERIFY) != 0)
            des = "verify " + des;

        des += getPersistenceManager().toString();

        // SUCCEEDED adds no text, so COMMITTED prints the same as a bare commit.
        if ((eventType & FAILED) != 0)
            des += " FAILED";

        return des;
    }
}
