/*
 * Kinds of input an action asks for before saving. Ordinal switches depend on this order, so new
 * constants go at the end.
 */
package app.settings;

/**
 * What an action or condition asks for before it is saved. The ordinals matter: TEXT is 2 and
 * APP is 5 (MenuChoiceAction switches on spec.ask.ordinal()).
 */
public enum ActionCategory {
    NONE,
    NAV,
    TEXT,
    FMD_RULE,
    NUMBER,
    APP,
    TOGGLE,
    YT,
    NOTIF,
    INTENT,
    TTS,
    MS,
    VOLUME,
    RINGER,
    GLOBAL,
    INTERACT,
    SWIPE,
    BRIGHT,
    SHELL,
    SETTING,
    A11Y
}
