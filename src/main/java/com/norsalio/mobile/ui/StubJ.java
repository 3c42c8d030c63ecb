/*
 * Declares an empty final class with no members beyond the default constructor.
 */
package com.norsalio.mobile.ui;

public final class StubJ {
}
