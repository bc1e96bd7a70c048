/*
 * HTTPS scheme, port 443 and store settings; keystore and truststore name one file with separate
 * password constants.
 */
package com.cyvonia.blld.android.company.commom;

/**
 * https Constant
 */
public interface HttpsConst {
    String HTTPS = "https";
    int HTTPS_PORT = 443;

    String KEYSTORE_NAME = "dakahrhttps.bks";
    String KEYSTORE_PASSWORD = "YOUR_KEYSTORE_PASSWORD";
    String TRUSTSTORE_NAME = "dakahrhttps.bks";
    String TRUSTSTORE_PASSWORD = "YOUR_TRUSTSTORE_PASSWORD";
}
