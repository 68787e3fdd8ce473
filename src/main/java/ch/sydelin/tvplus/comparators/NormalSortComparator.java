/*
 * Loads the default channel order by running XmlNormalOrderParser over the user's channel list
 * URLs. The calling thread then blocks on the shared base monitor until the listener stores the
 * result and notifies. The table stays cached statically until reset, and checkIds throws if it is
 * null or empty.
 */
package ch.sydelin.tvplus.comparators;

import ch.sydelin.tvplus.io.parsers.xml.XmlNormalOrderParser;
import ch.sydelin.tvplus.utils.UserProfile;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormalSortComparator extends BaseComparator {

	private static Hashtable<String, Double> ids;
	private static Logger logger = LoggerFactory.getLogger(NormalSortComparator.class);

	protected Hashtable<String, Double> getIds() {
		synchronized (getMonitor()) {
			if (ids != null)
				return ids;

			UserProfile user = UserProfile.getInstance();
			String[] urls = user.getChannelUrlLists();

			XmlNormalOrderParser xmlParser = new XmlNormalOrderParser();
			// The listener stores the parsed table in the static ids and then calls process(),
			// which notifies on the shared monitor this thread waits on.
			xmlParser.setXmlNormalOrderParserListener(new XmlNormalOrderParser.XmlNormalOrderParserListener() {

				@Override
				public void onCompleted(Hashtable<String, Double> res) {
					ids = res;
					process();
				}
			});
			xmlParser.execute(urls);
			try {
				// wait releases the monitor so process can take it and notify; after an interrupt
				// the code goes on to checkIds with whatever ids holds.
				getMonitor().wait();
			} catch (InterruptedException e) {
				logger.info("Error normal sort.", e);
			}
			checkIds(ids);
		}
		return ids;
	}

	private void process() {
		synchronized (getMonitor()) {
			getMonitor().notify();
		}
	}

	@Override
	public void reset() {
		ids = null;
	}

	@Override
	public boolean isAvailable() {
		return ids != null && ids.size() > 0;
	}
}
