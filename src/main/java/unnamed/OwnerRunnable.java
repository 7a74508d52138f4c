/*
 * Runs the owner's form handler, passing the form itself as the argument.
 */
package unnamed;

final class OwnerRunnable implements Runnable {

    private final EmailTask owner;

    OwnerRunnable(EmailTask owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.form.handle(owner.form);
    }
}
