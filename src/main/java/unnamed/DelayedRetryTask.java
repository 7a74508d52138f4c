/*
 * Waits 2.5 seconds, then resets the paragraph's cached index and updates its pager. This happens
 * only if the document revision still equals the one captured at construction, so a later edit
 * cancels the refresh.
 */
package unnamed;

final class DelayedRetryTask implements Runnable {
	private final int revision;
	private final TextDocument document;
	private final Metrics metrics;

	DelayedRetryTask(int revision, TextDocument document, Metrics metrics) {
		this.revision = revision;
		this.document = document;
		this.metrics = metrics;
	}

	public final void run() {
		try {
			Thread.sleep(2500L);
		} catch (Exception e) {
			// An interrupted sleep is ignored and the revision check still runs.
			;
		}

		if(this.revision == this.document.revision) {
			Paragraph paragraph;
			(paragraph = this.metrics.getParagraph()).cachedIndex = -1;
			paragraph.updatePager();
		}

	}
}
