package com.bralavan.screenreader.shizuku;

/**
 * Why a change to the enabled accessibility services list was refused.
 */
public enum RefuseReason {
    /** The stored list could not be parsed. */
    BAD_LIST,
    /** The component name is not valid. */
    BAD_COMPONENT,
    /** The change would turn this reader off. */
    PROTECTED
}
