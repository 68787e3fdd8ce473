package ch.sydelin.tvplus.tvguide;

/**
 * Device category.
 *
 */
public enum Category {

  /**
   * Only these two device categories are distinguished.
   */
  TABLET, PHONE


}
