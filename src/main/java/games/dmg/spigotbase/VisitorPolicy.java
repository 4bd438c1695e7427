package games.dmg.spigotbase;

/** Who may buy visitor access, and whose base may be visited. */
final class VisitorPolicy {
    /** Only Base III buys Base IV; BaseCommand words the refusals below and above it. */
    boolean canPurchase(PlayerState state) {
        return state.baseLevel() == 3;
    }

    boolean canBeVisited(PlayerState owner) {
        return owner.baseLevel() >= 4 && owner.visitorsEnabled() && owner.base().isPresent();
    }
}
