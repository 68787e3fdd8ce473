package ch.sydelin.tvplus.model;

/**
 * Progress type of the XML stream parsers; they publish no progress, so it carries nothing.
 */
public class Stream {
}
