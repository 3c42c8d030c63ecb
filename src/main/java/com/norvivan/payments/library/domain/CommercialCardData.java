package com.norvivan.payments.library.domain;

/**
 * Commercial-card values the cardholder entered; the app never collects them, so it has no
 * members of its own.
 */
public class CommercialCardData {
}
