package rewards

/**
 * Handed to the purchase dialog's onRewarded callback when a reward is granted.
 */
class RewardEvent
