package unnamed;

/**
 * Hands an OwnerRunnable wrapping this task to RunnableQueue.
 */
final class EmailTask
  implements Runnable
{
  final LoginForm form;
  
  EmailTask(LoginForm loginForm) {
    this.form = loginForm;
  }
  
  public final void run() {
    RunnableQueue.post(new OwnerRunnable(this));
  }
}
