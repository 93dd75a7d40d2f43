/*
 * Holds three page-state strings in static fields, so every caller shares one copy for the life of
 * the process.
 */
package com.rennemex.mncviewer;

public class GlobalValue{
    private static String page_state = "";
    private static String prev_state = "";
    private static String next_state = "";

    public static String getPage_state() { return page_state; }

    public static String get_prev_state() { return prev_state; }

    public static String get_next_state() { return next_state; }

    /**
     * An instance method that writes static state, so a call on any instance changes the value
     * seen by all callers.
     */
    public void set_prev_state(String prev) { prev_state = prev; }

    public void set_next_state(String next) { next_state = next; }

    public static void setPage_state(String page) { page_state = page; }
}
