package enums;

/**
 * Country of the transaction configuration.
 */
public enum CountryCode {
    US
}
