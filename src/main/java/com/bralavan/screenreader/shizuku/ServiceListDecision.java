package com.bralavan.screenreader.shizuku;

/**
 * Outcome of checking a change to the enabled accessibility services list: an OkResult or a
 * RefusedResult.
 */
public abstract class ServiceListDecision {}
