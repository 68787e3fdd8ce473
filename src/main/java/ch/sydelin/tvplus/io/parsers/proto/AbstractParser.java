/*
 * Base for background parsers that fetch one binary file over HTTP and decode a protobuf header
 * followed by a body. doInBackground hands getUrl() and this object to HttpHandler.httpGet, and
 * the response arrives in onStreamAvailable. That method decodes the header, asks the subclass
 * through isUpToDate whether to stop, and otherwise calls parseHeader and then parseBody.
 * Subclasses share read and fill for their length-prefixed records.
 */
package ch.sydelin.tvplus.io.parsers.proto;

import WPB.WFileFormat;

import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.StreamCallback;
import ch.sydelin.tvplus.model.DataWrapper;
import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.utils.AsyncTaskEx;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.http.util.ByteArrayBuffer;

abstract class AbstractParser extends AsyncTaskEx<String, DataWrapper, Boolean> implements StreamCallback {

	private TVItemListener tvItemListener;
	
	public AbstractParser(TVItemListener tvItemListener){
		this.tvItemListener = tvItemListener;
	}
	
	@Override
	protected Boolean doInBackground(String... args) {
		return parse();
	}

	protected boolean parse() {
		HttpHandler.httpGet(getUrl(), this);
		// The result is true whenever httpGet returns without throwing, so it says nothing about
		// the response.
		return true;
	}
	
	@Override
	public void onStreamAvailable(InputStream iStream) throws java.io.IOException {
		int i, c;
		byte[] buf = new byte[4];
		i = -1;
		// bytes 0-3 are skipped, bytes 4-7 hold the header size, then the header follows
		while ((c = iStream.read()) != -1) {
			i++;
			if (i < 4)
				continue;
			if (i > 7)
				break;

			buf[(i - 4)] = (byte) c;
			if (i != 7)
				continue;
			// The size is little-endian: bytes 0A 00 00 00 give 10, so the next 10 bytes are the
			// protobuf header; a size over 1000 aborts with IOException.
			int headerSize = parseInt(buf);

			if (headerSize > 1000) {
				throw new IOException();
			}
			buf = read(iStream, headerSize);
			WFileFormat.DataFileHeader dfa = WFileFormat.DataFileHeader.parseFrom(buf);
			if (!isUpToDate(dfa)) {
				parseHeader(dfa);
				// Continuing makes the loop read one more byte, the first of the body, which sets
				// i to 8 and breaks with that byte in c for parseBody.
				continue;
			}
			return;
		}
		try {
			parseBody(iStream, c);
		} catch(java.lang.IllegalStateException e) {
			/* no need for handling this particular body */
		}
	}

	protected boolean isUpToDate(WFileFormat.DataFileHeader dfa) throws InvalidProtocolBufferException {
		return false;
	}
	
	protected int parseInt(byte[] buf) {
		ByteBuffer wrapped = ByteBuffer.wrap(buf); // big-endian by default
		wrapped.order(ByteOrder.LITTLE_ENDIAN);
		return wrapped.getInt();
	}
	
	protected abstract String getUrl();

	protected abstract void parseHeader(WFileFormat.DataFileHeader dfa) throws IOException;
	
	protected abstract void parseBody(InputStream iStream, int i) throws java.io.IOException;

	protected TVItemListener getTVitemListener() {
		return tvItemListener;
	}
	
	protected byte[] read(InputStream iStream, int objSize) throws IOException {
		if (objSize < 0) {
			throw new IOException();
		}
		// Capacity is capped at 1024 so a large declared size is not allocated up front; the
		// buffer grows as bytes are appended, and a stream that ends early raises EOFException.
		ByteArrayBuffer bab = new ByteArrayBuffer(Math.min(objSize, 1024));
		for (int i=0; i < objSize; i++) {
			int b = iStream.read();
			if (b == -1) {
				throw new EOFException();
			}
			bab.append((byte)b);
		}
		return bab.toByteArray();
	}

	/**
	 * Reads until buf is full, as one read may return fewer bytes than asked. Only the end of the
	 * stream stops it early; the bytes not read stay as they were.
	 */
	protected void fill(InputStream iStream, byte[] buf) throws IOException {
		for (int n = 0, r; n < buf.length && (r = iStream.read(buf, n, buf.length - n)) != -1; n += r) {
		}
	}
	
}
