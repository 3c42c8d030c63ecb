/*
 * Carries what an SAF store needs for one gateway: a context, a database name, an encryption key,
 * purge settings and the gateway type. All are final fields set once in the constructor.
 */
package options;

import android.content.Context;

import gatewaytypes.GatewayType;

/**
 * Where and how the SAF store keeps offline payments for a gateway.
 */
public class GatewayOptions {
    private final Context context;
    private final String databaseName;
    private final String encryptionKey;
    private final CacheSettings purgeConfig;
    private final GatewayType gatewayType;

    /**
     * No argument is checked, so null values pass straight through to whoever reads them.
     */
    public GatewayOptions(Context context, String databaseName, String encryptionKey, CacheSettings purgeConfig, GatewayType gatewayType) {
        this.context = context;
        this.databaseName = databaseName;
        this.encryptionKey = encryptionKey;
        this.purgeConfig = purgeConfig;
        this.gatewayType = gatewayType;
    }

    public Context getContext() {
        return context;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * This CacheSettings carries both the offline-storage switch and the purge period.
     */
    public CacheSettings getPurgeConfig() {
        return purgeConfig;
    }

    public GatewayType getGatewayType() {
        return gatewayType;
    }
}
