/*
 * Stand-in for the scrollable-widget launcher API's BoundRemoteViews (mobi.intuitit.android.widget),
 * which no registry serves: an item layout plus the actions that bind each row's views, some to a
 * cursor column, parcelled for the launcher. Only the (short-named) members WidgetStaticAdapter calls.
 */
package mobi.intuitit.android.widget;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BoundRemoteViews extends SimpleRemoteViews {

	/** One recorded action: kind, view id, method name, cursor index or value, default, extra. */
	static class Action {
		String kind;
		int viewId;
		String method;
		int index;
		int defaultValue;
		float floatValue;
		PendingIntent intent;
		String extraName;
	}

	final List<Action> actions = new ArrayList<Action>();

	public BoundRemoteViews(int layoutId) {
		super(layoutId);
	}

	private Action add(String kind, int viewId, String method, int index, int defaultValue) {
		Action a = new Action();
		a.kind = kind;
		a.viewId = viewId;
		a.method = method;
		a.index = index;
		a.defaultValue = defaultValue;
		actions.add(a);
		return a;
	}

	/** Bound char sequence: method(viewId, text of column index, or resource defaultRes). */
	public void a(int viewId, String method, int cursorIndex, int defaultRes) {
		add("text", viewId, method, cursorIndex, defaultRes);
	}

	/** Fixed float argument. */
	public void a(int viewId, String method, float value) {
		add("float", viewId, method, 0, 0).floatValue = value;
	}

	/** Fixed int argument. */
	public void c(int viewId, String method, int value) {
		add("int", viewId, method, value, 0);
	}

	/** Bound bitmap from a blob column. */
	public void b(int viewId, String method, int cursorIndex, int defaultRes) {
		add("bitmap", viewId, method, cursorIndex, defaultRes);
	}

	/** Bound int column. */
	public void a(int viewId, String method, int cursorIndex) {
		add("boundInt", viewId, method, cursorIndex, 0);
	}

	/** Bound uri column. */
	public void b(int viewId, String method, int cursorIndex) {
		add("uri", viewId, method, cursorIndex, 0);
	}

	/** Fixed visibility. */
	public void a(int viewId, int visibility) {
		add("int", viewId, "setVisibility", visibility, 0);
	}

	/** Click intent whose extra extraName carries the row's value of column cursorIndex. */
	public void a(int viewId, PendingIntent intent, String extraName, int cursorIndex) {
		Action a = add("click", viewId, null, cursorIndex, 0);
		a.intent = intent;
		a.extraName = extraName;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(actions.size());
		for (Action a : actions) {
			dest.writeString(a.kind);
			dest.writeInt(a.viewId);
			dest.writeString(a.method);
			dest.writeInt(a.index);
			dest.writeInt(a.defaultValue);
			dest.writeFloat(a.floatValue);
			dest.writeString(a.extraName);
			PendingIntent.writePendingIntentOrNullToParcel(a.intent, dest);
		}
	}

	BoundRemoteViews(Parcel in) {
		super(in);
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			Action a = add(in.readString(), in.readInt(), in.readString(), in.readInt(), in.readInt());
			a.floatValue = in.readFloat();
			a.extraName = in.readString();
			a.intent = PendingIntent.readPendingIntentOrNullFromParcel(in);
		}
	}

	public static final Parcelable.Creator<BoundRemoteViews> CREATOR = new Parcelable.Creator<BoundRemoteViews>() {
		public BoundRemoteViews createFromParcel(Parcel in) {
			return new BoundRemoteViews(in);
		}

		public BoundRemoteViews[] newArray(int size) {
			return new BoundRemoteViews[size];
		}
	};
}
