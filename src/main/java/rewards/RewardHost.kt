package rewards

/**
 * A host that can show rewarded content for the purchase dialog.
 */
interface RewardHost
