/*
 * Four named command states; no behavior is attached to them here.
 */
package com.lti.trucam2printrelay.SupportClasses;

public enum CMD_STATE{
    CMD_SEND,
    CMD_RECEIVE,
    CMD_INIT,
    CMD_UPDATED
}
