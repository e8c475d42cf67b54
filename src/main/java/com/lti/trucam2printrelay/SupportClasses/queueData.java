/*
 * Queue entry that pairs a COMMAND with its data string, stamped with the creation time in
 * milliseconds and an age counter that starts at 0.
 */
package com.lti.trucam2printrelay.SupportClasses;

public class queueData{
    public COMMAND cmd;
    public String data;
    public long time;
    public int age;
    public queueData(COMMAND c, String s) {
        cmd = c;
        data = s;
        time = System.currentTimeMillis();
        age = 0;
    }
}
