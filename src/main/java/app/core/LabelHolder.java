/*
 * Stores a label's text and fallback, plus a mutable index whose starting value stays readable.
 */
package app.core;

public final class LabelHolder {
  private int initialIndex = -1;
  private int index = -1;
  private String text = "";
  private String fallback = "";

  public LabelHolder(int initialIndex, String text, String
    fallback) {
    this.initialIndex = initialIndex;
    // Index starts at the initial index; only setIndex changes it afterwards.
    this.index = initialIndex;
    this.text = text;
    this.fallback = fallback;
  }

  public final String getDisplayText() {
    // Empty text, as after setText(""), shows the fallback; null text is returned unchanged.
    return "".equals(this.text) ? this.fallback : this.text;
  }

  public final String getFallback() {
    return this.fallback;
  }

  public final String setText(String text) {
    this.text = text;
    return this.text;
  }

  public final String setFallback(String fallback) {
    this.fallback = fallback;
    return this.fallback;
  }

  public final int getInitialIndex() {
    return this.initialIndex;
  }

  public final int getIndex() {
    return this.index;
  }

  /**
   * No range check: any int, including negatives, is stored.
   */
  public final int setIndex(int index) {
    this.index = index;
    return this.index;
  }

}
