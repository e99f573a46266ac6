// Stand-in for Amazon In-App Purchasing's UserDataResponse: no user data is asked for.
package com.amazon.device.iap.model;

/**
 * Empty, unlike the Amazon class, which carries a status and user data.
 */
public final class UserDataResponse {
}
