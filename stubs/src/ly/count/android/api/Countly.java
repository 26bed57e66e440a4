// Stand-in for the Countly SDK's ly.count.android.api.Countly: keeps the events it is given (getEvents) and
// sends nothing.
package ly.count.android.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Countly {

	public static class Event {
		public final String key;
		public final Map<String, String> segmentation;
		public final int count;

		Event(String key, Map<String, String> segmentation, int count) {
			this.key = key;
			this.segmentation = segmentation;
			this.count = count;
		}
	}

	private static final Countly sInstance = new Countly();

	private final List<Event> mEvents = new ArrayList<Event>();

	public static Countly sharedInstance() {
		return sInstance;
	}

	public void recordEvent(String key, int count) {
		recordEvent(key, null, count);
	}

	/**
	 * The event is only kept in memory here, whereas the Countly SDK queues events and sends them
	 * to its server.
	 */
	public synchronized void recordEvent(String key, Map<String, String> segmentation, int count) {
		mEvents.add(new Event(key, segmentation == null ? null
				: Collections.unmodifiableMap(new HashMap<String, String>(segmentation)), count));
	}

	/** The events recorded so far, oldest first. */
	public synchronized List<Event> getEvents() {
		return new ArrayList<Event>(mEvents);
	}
}
