package com.norvivan.payments.library.domain;

import java.util.EnumMap;
import java.util.Map;

import types.CommercialField;

/**
 * Commercial-card values the cardholder entered, by field.
 */
public class CommercialCardData {
    private final Map<CommercialField, String> fields = new EnumMap<>(CommercialField.class);

    public Map<CommercialField, String> getFields() {
        return fields;
    }
}
