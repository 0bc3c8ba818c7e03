/*
 * Stand-in for appcompat-v7's ShareActionProvider (not served here): holds the share intent and,
 * as its default action, shares it with the first activity that handles it, asking the listener
 * first and then starting that activity.
 */
package android.support.v7.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ActionProvider;
import android.view.View;
import android.widget.Button;

import java.util.List;

public class ShareActionProvider extends ActionProvider {

	public interface OnShareTargetSelectedListener {
		boolean onShareTargetSelected(ShareActionProvider source, Intent intent);
	}

	private Intent shareIntent;
	private String shareHistoryFileName;
	private OnShareTargetSelectedListener listener;

	public ShareActionProvider(Context context) {
		super(context);
	}

	public void setShareHistoryFileName(String shareHistoryFile) {
		shareHistoryFileName = shareHistoryFile;
	}

	public void setShareIntent(Intent intent) {
		shareIntent = intent;
	}

	public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateActionView() {
		Button button = new Button(getContext());
		button.setText("Share");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPerformDefaultAction();
			}
		});
		return button;
	}

	@Override
	public boolean onPerformDefaultAction() {
		if (shareIntent == null) {
			return false;
		}
		List<ResolveInfo> targets = getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
		if (targets.isEmpty()) {
			return false;
		}
		// Unlike appcompat, which lists the matching activities for the user to pick, this takes
		// the first match and never reads the share history file.
		ActivityInfo target = targets.get(0).activityInfo;
		Intent intent = new Intent(shareIntent);
		intent.setComponent(new ComponentName(target.packageName, target.name));
		// Here a true from the listener keeps the activity from starting, whereas appcompat
		// ignores that return value.
		if (listener == null || !listener.onShareTargetSelected(this, intent)) {
			getContext().startActivity(intent);
		}
		return true;
	}
}
