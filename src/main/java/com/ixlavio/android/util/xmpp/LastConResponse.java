/*
 * Records one finished waiting-timer outcome: the response code, the time the record was made, and
 * a field-by-field copy of the command that was active. CommandQueueManager builds one in its
 * timer listener's onFinish and reads it in processCommand to skip PING_FAILED within one ping
 * interval after response 6.
 */
package com.ixlavio.android.util.xmpp;

import com.ixlavio.android.util.UiUtils;

/**
 * Tracks the last connection response outcome with a timestamp.
 */
public class LastConResponse {
    public static final int RESPONSE_3 = 3;
    public static final int RESPONSE_4 = 4;
    public static final int RESPONSE_5 = 5;
    public static final int RESPONSE_6 = 6;
    private Command command;
    private int response;
    private long resTimestamp;

    // Prevent direct instantiation
    private LastConResponse() { }

    /**
     * The command is copied into a new Command, so the IGNORED status that onFinish sets on the
     * queued command right afterwards does not reach this record; a null command leaves an empty
     * Command here.
     */
    public LastConResponse(Command command, int response) {
        this.response = response;
        this.resTimestamp = System.currentTimeMillis();
        this.command = new Command();

        if (command != null) {
            this.command.setId(command.getId());
            this.command.setName(command.getName());
            this.command.setType(command.getType());
            this.command.setPriority(command.getPriority());
            this.command.setTimestamp(command.getTimestamp());
            this.command.setBackground(command.isBackground());
            this.command.setStatus(command.getStatus());
        }

        UiUtils.logLn("RTM: Last : XmppConResponse : " + this);
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public int getResponse() {
        return response;
    }

    public void setResponse(int response) {
        this.response = response;
    }

    public long getResTimestamp() {
        return resTimestamp;
    }

    public void setResTimestamp(long resTimestamp) {
        this.resTimestamp = resTimestamp;
    }

    @Override
    public String toString() {
        return "XmppConResponse{" + "command=" + command + ", response=" + response + ", resTimestamp=" + resTimestamp + '}';
    }
}
