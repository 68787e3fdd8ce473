package ch.sydelin.tvplus.tasks;

import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.parsers.xml.XmlStreamsParser;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.services.DataService;

import com.cylatra.model.dao.StreamInt;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the stream list from url, or from the configured streams URL when url is null, and stores
 * the result in DataFacade.
 */
public class StreamsLoader {

	private static Logger logger = LoggerFactory.getLogger(StreamsLoader.class);
	private StreamsCallback preloadListener;
	private TVItemListener.INPUT_TYPE inputType;

	public void start(StreamsCallback _preloadListener, String url, TVItemListener.INPUT_TYPE type) {
		preloadListener = _preloadListener;
		inputType = type;

		if (url == null) {
			PrefsHandler prefs = PrefsHandler.getInstance();
			url = prefs.getStreamsURL();
		}

		XmlStreamsParser listParser = new XmlStreamsParser(listener, url, type);
		listParser.execute();
	}

	/**
	 * One listener serves every start call on this loader. Parsed streams accumulate until a
	 * completion stores and clears them.
	 */
	private TVItemListener listener = new TVItemListener() {

		private List<StreamInt> streams = new ArrayList<StreamInt>();

		@Override
		public void onStream(StreamInt stream) {
			// collect the parsed streams until parsing is completed
			streams.add(stream);
		}

		@Override
		public void onNewStreamsParsing() {

		}

		// Synchronized so two completions cannot interleave their addStreams and clear.
		@Override
		public synchronized void onXmlParsingCompleted() {
			DataFacade dataFacade = DataFacade.getInstance();

			/*
			 * Streams parsed from a local file are only added if the db does not
			 * hold any streams yet.
			 */
			int count = dataFacade.getAllStreams().size();
			// LOCAL input is stored only while the db holds no streams. Otherwise the collected
			// streams stay in the list and onCompleted is not called.
			if (count <= 0 || inputType != TVItemListener.INPUT_TYPE.LOCAL) {

				// Add all streams which are in the streams list and delete the list
				if (streams.size() > 0) {
					dataFacade.addStreams(streams);
				}
				streams.clear();

				logger.info("XML parsing complete. Navigating to VideoActivity()");

				preloadListener.onCompleted();
			}
		}

		@Override
		public void onFailedParsing(String msg) {
			// A parse failure is only logged, and preloadListener is never notified.
			logger.error("XML Parsing error: " + msg);
		}
	};

	public interface StreamsCallback {
		public void onCompleted();
	}

	public interface QueryNeededCallback {
		public void scheduleQuery(DataService.DAY[] days);
	}

}
