package com.ixlavio.android.util.xmpp;

/**
 * One queued reconnect command of CommandQueueManager: its code (type), its name, its priority
 * (higher value wins), the time it was queued, whether the app was in the background then, and its
 * status (300 = new, 302 = active, 303 = ignored). The id is the time of its latest (re)queueing
 * and travels with the waiting timer, so an abort from an older dispatch can be told apart.
 */
public class Command {

    private long id;
    private String name;
    private int type;
    private Integer priority;
    private Long timestamp;
    private boolean background;
    private int status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "Command{" + "id=" + id + ", name=" + name + ", type=" + type + ", priority=" + priority
                + ", timestamp=" + timestamp + ", background=" + background + ", status=" + status + '}';
    }
}
