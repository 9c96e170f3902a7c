/*
 * Lifecycle and interaction events that the base activities forward to callbacks.
 */
package com.bradebex.vcemobileandroid.widget.activity;

public enum ActivityEventType {
    OnCreate,
    OnUserIteraction,
    OnPause,
    OnResume
}
