/*
 * Gathers the string resource ids for billing outcomes in one place. Each constant holds an
 * R.string id, not a billing response code, so it must be resolved through getString or a similar
 * Context call. These ids cannot be compared with the response codes the billing library returns.
 */
package res;

import net.garnovan.android.sshserver.tv.R;

/**
 * Texts for billing response codes.
 */
public final class BillingStrings {
    public static final int OK = R.string.billing_ok;
    public static final int USER_CANCELED = R.string.billing_user_canceled;
    public static final int SERVICE_UNAVAILABLE = R.string.billing_service_unavailable;
    public static final int BILLING_UNAVAILABLE = R.string.billing_unavailable;
    public static final int ITEM_UNAVAILABLE = R.string.billing_item_unavailable;
    public static final int ERROR = R.string.billing_error;
    public static final int ITEM_ALREADY_OWNED = R.string.billing_item_already_owned;
    public static final int ITEM_NOT_OWNED = R.string.billing_item_not_owned;
    public static final int FEATURE_NOT_SUPPORTED = R.string.billing_feature_not_supported;
    public static final int SERVICE_DISCONNECTED = R.string.billing_service_disconnected;
    public static final int SERVICE_TIMEOUT = R.string.billing_service_timeout;
}
