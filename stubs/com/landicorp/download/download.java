/*
 * Stand-in for the reader vendor's firmware download helper (com.landicorp, not served): the app
 * only creates one.
 */
package com.landicorp.download;

public class download {
}
