// Stand-in for Vault's EconomyResponse: whether a transaction went through (not the real API).
package net.milkbowl.vault.economy;

public record EconomyResponse(boolean transactionSuccess) {
}
