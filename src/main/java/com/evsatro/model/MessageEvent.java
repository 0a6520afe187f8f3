package com.evsatro.model;

/**
 * An EventBus message: action names what happened, message or b carry its value.
 */
public class MessageEvent {
    public String action;
    public String message;
    public boolean b;

    public MessageEvent(String action) {
        this.action = action;
    }

    public MessageEvent(String action, String message) {
        this.action = action;
        this.message = message;
    }

    public MessageEvent(String action, boolean b) {
        this.action = action;
        this.b = b;
    }
}
