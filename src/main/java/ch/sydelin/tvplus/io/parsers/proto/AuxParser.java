/*
 * Fetches auxiliary data from the URL PrefsHandler supplies. Only when the header version is newer
 * than the one last stored does it pass each channel group and then each category record to the
 * listener, and then store the new version. isUpToDate runs before parseHeader, so it records
 * currentVersion, while parseHeader records the two counts that parseBody loops over.
 */
package ch.sydelin.tvplus.io.parsers.proto;

import WPB.WFileFormat;

import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.DataWrapper;
import ch.sydelin.tvplus.model.TVItemListener;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;

public class AuxParser extends AbstractParser {

	private int channelGroupsCount = 0;
	private int categoriesCount = 0;
	private long currentVersion = -1;
	
	public AuxParser(TVItemListener messageListener) {
		super(messageListener);
	}

	@Override
	protected void parseHeader(WFileFormat.DataFileHeader dfa) throws IOException {
		if (dfa.getType() == WFileFormat.DataFileHeader.Type.AuxData) {
			ByteString headerData = dfa.getHeaderData();
			byte[] hDataBytes = headerData.toByteArray();
			WFileFormat.AuxDataFileHeader adfh = WFileFormat.AuxDataFileHeader.parseFrom(hDataBytes);
			channelGroupsCount = adfh.getChannelGroupsCount();
			categoriesCount = adfh.getCategoriesCount();
		}
	}
	
	@Override
	protected boolean isUpToDate(WFileFormat.DataFileHeader dfa) throws InvalidProtocolBufferException {
		if (dfa.getType() == WFileFormat.DataFileHeader.Type.AuxData) {
			ByteString headerData = dfa.getHeaderData();
			byte[] hDataBytes = headerData.toByteArray();
			WFileFormat.AuxDataFileHeader adfh = WFileFormat.AuxDataFileHeader.parseFrom(hDataBytes);
			// With a stored version of 5, a header version of 6 means parsing proceeds, while 5 or
			// lower counts as up to date; a header of another type also counts as up to date, so
			// its body is skipped.
			currentVersion = adfh.getVersion();
			long lastVersion = getLastVersion();
			if (lastVersion < currentVersion) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Synchronized on this parser only, so it orders calls on one instance, not across instances.
	 */
	synchronized void setLastVersion(long version) {
		PrefsHandler prefsHandler = PrefsHandler.getInstance();
		prefsHandler.setLastAuxVersion(version);
	}
	
	synchronized long getLastVersion() {
		PrefsHandler prefsHandler = PrefsHandler.getInstance();
		return prefsHandler.getLastAuxVersion();
	}

	@Override
	protected void parseBody(InputStream iStream, int i) throws IOException {
		// Records are a 4-byte little-endian size followed by that many bytes; the base class
		// already consumed the first size byte and passes it in as i.
		byte[] buf = new byte[4];
		buf[0] = (byte)i;
		buf[1] = (byte)iStream.read();
		buf[2] = (byte)iStream.read();
		buf[3] = (byte)iStream.read();

		for (int j = 0; j < channelGroupsCount; j++) {
			int objSize = parseInt(buf);
			buf = read(iStream, objSize);
			onData(new DataWrapper(buf, DataWrapper.TYPE_CHANNEL_GROUP));
			buf = new byte[4];
			// This reads the next size prefix, so the prefix of the first category is fetched
			// after the last channel group, and with zero groups the initial prefix goes to the
			// categories loop.
			fill(iStream, buf);
		}
		for (int j = 0; j < categoriesCount; j++) {
			int objSize = parseInt(buf);
			buf = read(iStream, objSize);
			onData(new DataWrapper(buf, DataWrapper.TYPE_CATEGORY));
			buf = new byte[4];
			fill(iStream, buf);
		}

		setLastVersion(currentVersion);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		getTVitemListener().onAuxParsingCompleted(result);
	}
	
	protected void onData(DataWrapper data) {
		if (getTVitemListener() != null) {
			switch (data.getType()) {
			case DataWrapper.TYPE_CHANNEL_GROUP:
				getTVitemListener().onTVChannelGroup(data.getData());
				break;
			case DataWrapper.TYPE_CATEGORY:
				getTVitemListener().onTVCategory(data.getData());
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected String getUrl() {
		return PrefsHandler.getInstance().getAuxUrl();
	}

	@Override
	public void onFailed(int httpCode) {
		// n/a 
	}
}
