package unnamed;

/**
 * Hands an OwnerRunnable wrapping this task to ActionDispatcher.
 */
final class EmailTask
  implements Runnable
{
  final LoginForm form;
  
  EmailTask(LoginForm paramLoginForm) {
    this.form = paramLoginForm;
  }
  
  public final void run() {
    ActionDispatcher.dispatch(new OwnerRunnable(this));
  }
}
