package unnamed;

final class OwnerRunnable implements Runnable {

    private final ActionOwner owner;

    OwnerRunnable(ActionOwner owner) {
        this.owner = owner;
    }

    /**
     * The target is passed to its own handle method.
     */
    public final void run() {
        owner.target.handle(owner.target);
    }
}
