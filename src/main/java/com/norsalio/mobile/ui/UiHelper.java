/*
 * Declares an empty final class with no members of its own.
 */
package com.norsalio.mobile.ui;

public final class UiHelper {
}
