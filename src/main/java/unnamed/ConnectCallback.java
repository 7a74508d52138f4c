/*
 * Cancel action that stops the running transfer and then the SyncClient held in store, reporting
 * the result as handled.
 */
package unnamed;

public final class ConnectCallback implements ResultCallback {
	
	public SyncClient store = null;
	
	public final boolean onResult(Object result) {
		TransferProgress.getInstance().stopTransfer(true);
	    store.stop();
	    return true;
	}

}
