// Stand-in for Vault's EconomyResponse: the outcome of a deposit or withdrawal.
package net.milkbowl.vault.economy;

/** What a transaction moved, the balance after it, and why it failed when it did. */
public record EconomyResponse(double amount, double balance, boolean transactionSuccess, String errorMessage) {
}
