package constants;

/**
 * Display repetition of the reader's user interface options; the value is the byte put into the
 * ConfigureUserInterfaceOptions frame.
 */
public enum UiOption {
  DisplayOnce("00"),
  DisplayRepeat("01");

  private final String value;

  UiOption(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
