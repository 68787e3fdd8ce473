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

		// Synchronized so two completions cannot interleave their addStreams and new list.
		@Override
		public synchronized void onXmlParsingCompleted() {
			DataFacade dataFacade = DataFacade.getInstance();

			/*
			 * Streams parsed from a local file are only added if the db does not
			 * hold any streams yet.
			 */
			int count = dataFacade.getAllStreams().size();
			// LOCAL input is stored only while the db holds no streams. Either way the list starts
			// anew and onCompleted is called.
			if (count <= 0 || inputType != TVItemListener.INPUT_TYPE.LOCAL) {

				// Add all streams which are in the streams list. The cache keeps that list, so a new
				// one is started below.
				if (streams.size() > 0) {
					dataFacade.addStreams(streams);
				}
			}
			streams = new ArrayList<StreamInt>();

			logger.info("XML parsing complete. Navigating to VideoActivity()");

			preloadListener.onCompleted();
		}

		@Override
		public void onFailedParsing(String msg) {
			// The streams read before the failure are dropped, and preloadListener is told the
			// load is over; the stored streams stay.
			logger.error("XML Parsing error: " + msg);
			streams.clear();
			preloadListener.onCompleted();
		}
	};

	public interface StreamsCallback {
		public void onCompleted();
	}

	public interface QueryNeededCallback {
		public void scheduleQuery(DataService.DAY[] days);
	}

}
