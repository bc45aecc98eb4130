package com.alvotro.argo.datamodel;

/**
 * Priority of an event log entry. No priority is named by the code yet, so the type has no
 * constants and an event's priority stays null.
 */
public enum ElogEventPriority {
}
