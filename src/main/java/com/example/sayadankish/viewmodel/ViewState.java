/*
 * Screen states MainViewModel publishes: splash, navigation targets, content, offline.
 */
package com.example.sayadankish.viewmodel;

public enum ViewState {
    SPLASH,
    NAVIGATE_HOME,
    NAVIGATE_LOGIN,
    NAVIGATE_WELCOME,
    CONTENT,
    NO_INTERNET
}
