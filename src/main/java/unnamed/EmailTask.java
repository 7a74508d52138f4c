package unnamed;

/**
 * Hands an OwnerRunnable wrapping this task to SerialRunner.
 */
final class EmailTask
  implements Runnable
{
  final LoginForm form;
  
  EmailTask(LoginForm paramLoginForm) {
    this.form = paramLoginForm;
  }
  
  public final void run() {
    SerialRunner.submit(new OwnerRunnable(this));
  }
}
