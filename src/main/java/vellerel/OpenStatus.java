/*
 * Names the integer results of the library's openDevice, with UNKNOWN for codes it does not list.
 */
package vellerel;

public enum OpenStatus {

	OPEN_DEVICE_AUDIO_RECORDFAILED(2),
	OPEN_DEVICE_AUDIO_TRACK_FAILED(1),
	OPEN_DEVICE_FAILED(-1),
	OPEN_DEVICE_FAILED_2(-2),
	OPEN_DEVICE_FAILED_3(-3),
	OPEN_DEVICE_SHAKE_FAILED(3),
	OPEN_DEVICE_SUCCESS(0),
	UNKNOWN(99);

	private final int code;

	OpenStatus(int code) {
		this.code = code;
	}

	/**
	 * A linear search. Unmatched codes, e.g. 5, give UNKNOWN, and so does 99.
	 */
	public static OpenStatus fromCode(int code) {
		for (OpenStatus channel : values()){
			if (code == channel.getCode()){
				return channel;
			}
		}
		return UNKNOWN;
	}

	public int getCode() {
		return code;
	}

}
