/*
 * Empty holder type exposed as ShellService.Companion; it has no members.
 */
package com.bralavan.screenreader.shizuku;

public final class ShellServiceCompanion {}
