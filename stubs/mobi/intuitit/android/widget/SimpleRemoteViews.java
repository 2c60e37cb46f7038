/*
 * Stand-in for the scrollable-widget launcher API's SimpleRemoteViews (mobi.intuitit.android.widget),
 * which no registry serves: a parcelable list layout id, as WidgetStaticAdapter constructs it.
 */
package mobi.intuitit.android.widget;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleRemoteViews implements Parcelable {

	protected final int layoutId;

	public SimpleRemoteViews(int layoutId) {
		this.layoutId = layoutId;
	}

	protected SimpleRemoteViews(Parcel in) {
		this.layoutId = in.readInt();
	}

	public int getLayoutId() {
		return layoutId;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(layoutId);
	}

	public static final Parcelable.Creator<SimpleRemoteViews> CREATOR = new Parcelable.Creator<SimpleRemoteViews>() {
		public SimpleRemoteViews createFromParcel(Parcel in) {
			return new SimpleRemoteViews(in);
		}

		public SimpleRemoteViews[] newArray(int size) {
			return new SimpleRemoteViews[size];
		}
	};
}
