package com.jallevan.app.tool;

/**
 * The app's shared helpers: account requests and popups, the web page addresses, the history,
 * score and calendar requests and popups.
 */
public class Tool {
}
