package gatewaytypes;

/**
 * Gateways a controller can be created for.
 */
public enum GatewayType {
    MOCK, NORSALIO
}
